/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.responses;

import java.util.List;

public class IOPrintMqttHeartbeat {

	private final String uptime;
	private List<PrinterStatusResponse> printers;

	public IOPrintMqttHeartbeat(String uptime) {
		this.uptime = uptime;
	}

	public String getUptime() {
		return uptime;
	}

	public List<PrinterStatusResponse> getPrinters() {
		return printers;
	}

	public void setPrinters(List<PrinterStatusResponse> printers) {
		this.printers = printers;
	}
}
