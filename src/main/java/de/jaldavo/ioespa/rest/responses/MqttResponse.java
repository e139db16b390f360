/*
 * Reports MQTT status as three flags: whether it is active, and whether the main and the fallback
 * connection are up.
 */
package de.jaldavo.ioespa.rest.responses;

public class MqttResponse {

	private boolean active;
	private boolean isConnected;
	private boolean isFallbackConnected;

	public boolean isActive() {
		return this.active;
	}

	/**
	 * The accessors drop the fields' "is" prefix, so the bean properties are connected and
	 * fallbackConnected.
	 */
	public boolean isConnected() {
		return this.isConnected;
	}

	public boolean isFallbackConnected() {
		return this.isFallbackConnected;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public void setConnected(final boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void setFallbackConnected(final boolean isFallbackConnected) {
		this.isFallbackConnected = isFallbackConnected;
	}
}
