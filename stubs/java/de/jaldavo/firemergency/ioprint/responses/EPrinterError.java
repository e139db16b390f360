/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.responses;

public enum EPrinterError {
	No_Paper, Low_Toner, Offline, Printer_error, Other, Unknown
}
