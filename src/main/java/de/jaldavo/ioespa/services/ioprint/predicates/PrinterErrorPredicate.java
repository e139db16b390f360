/*
 * Matches a printer status response whose status is Has_Error or whose error is Offline; either
 * condition alone is enough.
 */
package de.jaldavo.ioespa.services.ioprint.predicates;

import de.jaldavo.firemergency.ioprint.responses.EPrinterError;
import de.jaldavo.firemergency.ioprint.responses.EPrinterStatus;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;

import java.util.function.Predicate;

/**
 * Ein Drucker mit Fehler oder offline
 */
public class PrinterErrorPredicate implements Predicate<PrinterStatusResponse> {

	@Override
	public boolean test(PrinterStatusResponse printer) {
		// Calling equals on the enum constants makes a null status or error fail that check.
		return EPrinterStatus.Has_Error.equals(printer.getStatus()) || EPrinterError.Offline.equals(printer.getError());
	}
}
