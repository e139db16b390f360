/*
 * Each step carries a 1-based number equal to its position, from START as 1 to FINISHED as 12, so
 * getStep lets steps be compared by order.
 */
package de.jaldavo.ioespa.data.config;

/**
 * Schritte des Einrichtungsassistenten in ihrer Reihenfolge
 */
public enum EWizardStep {
	START(1),
	LOCAL_TEST_START(2),
	LOCAL_TEST_FINISHED(3),
	CONFIGURATION_START(4),
	CONFIGURATION_SAVED(5),
	NEED_RESTART(6),
	MQTT_CHECK(7),
	FE2_TEST_START(8),
	FE2_TEST_FINISHED(9),
	CHANGE_PASSWORD_START(10),
	CHANGE_PASSWORD_FINISHED(11),
	FINISHED(12);

	private final int step;

	EWizardStep(int step) {
		this.step = step;
	}

	public int getStep() {
		return step;
	}
}
