/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.responses;

public enum EPrinterStatus {
	Ready, Printing, Has_Error, Unknown
}
