/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioespa.config;

public class IOEspaMqttHeartbeat {

	private final String uptime;

	public IOEspaMqttHeartbeat(String uptime) {
		this.uptime = uptime;
	}

	public String getUptime() {
		return uptime;
	}
}
