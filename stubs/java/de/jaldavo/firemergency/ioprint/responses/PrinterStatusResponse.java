/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.responses;

public class PrinterStatusResponse {

	private final String name;
	private final EPrinterStatus status;
	private final EPrinterError error;
	private final boolean enable;

	public PrinterStatusResponse(String name, EPrinterStatus status, EPrinterError error, boolean enable) {
		this.name = name;
		this.status = status;
		this.error = error;
		this.enable = enable;
	}

	public String getName() {
		return name;
	}

	public EPrinterStatus getStatus() {
		return status;
	}

	public EPrinterError getError() {
		return error;
	}

	public boolean getEnable() {
		return enable;
	}
}
