/*
 * Immutable bundle of the MQTT, application and setup-wizard configurations, set once in the
 * constructor. Readers such as TimeService and EncryptionService check the MQTT part for null
 * before using it.
 */
package de.jaldavo.ioespa.data.config;

public class ConfigHolder {

	/** null, solange keine Konfiguration hinterlegt ist */
	private final MqttConfig mqttConfig;
	private final AppConfig appConfig;
	private final SetupWizardConfig setupWizardConfig;

	public ConfigHolder(MqttConfig mqttConfig, AppConfig appConfig, SetupWizardConfig setupWizardConfig) {
		this.mqttConfig = mqttConfig;
		this.appConfig = appConfig;
		this.setupWizardConfig = setupWizardConfig;
	}

	public MqttConfig getMqttConfig() {
		return mqttConfig;
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public SetupWizardConfig getSetupWizardConfig() {
		return setupWizardConfig;
	}
}
