/*
 * Turns a printer status response into four display strings at construction. Status and error go
 * through String.valueOf, so a null becomes the text "null"; the enable flag becomes "aktiv" or
 * "deaktiviert".
 */
package de.jaldavo.ioespa.data.printing;

import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;

/**
 * Zustand eines Druckers als Text für die Testseite
 */
public class PrinterStatusPreparedForPdf {

	private final String name;
	private final String status;
	private final String error;
	private final String enable;

	public PrinterStatusPreparedForPdf(PrinterStatusResponse printer) {
		this.name = printer.getName();
		this.status = String.valueOf(printer.getStatus());
		this.error = String.valueOf(printer.getError());
		this.enable = printer.getEnable() ? "aktiv" : "deaktiviert";
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public String getEnable() {
		return enable;
	}
}
