/*
 * Immutable record of one ESPA call: the receipt time, the raw message text, the name of the port
 * it came in on and a counter, all set in the constructor and read through getters.
 */
package de.jaldavo.ioespa.data.alarm;

/**
 * Ein ESPA-Aufruf, wie er an FE2 geht
 */
public class AlarmData {

	private final long time;
	private final String rawMsg;
	private final String port;
	private final long counter;

	public AlarmData(long time, String rawMsg, String port, long counter) {
		this.time = time;
		this.rawMsg = rawMsg;
		this.port = port;
		this.counter = counter;
	}

	public long getTime() {
		return time;
	}

	public String getRawMsg() {
		return rawMsg;
	}

	public String getPort() {
		return port;
	}

	public long getCounter() {
		return counter;
	}
}
