package de.jaldavo.ioespa.data.config;

/**
 * Adresse des FE2-Servers für Alarme via HTTP; leer, wenn Alarme via MQTT gehen
 */
public class HttpAlarmConfig {

	/**
	 * Taken as given, with no check for format or emptiness.
	 */
	private final String host;

	public HttpAlarmConfig(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}
}
