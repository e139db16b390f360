/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.responses;

public enum EPrinterResponse {
	Completed, Printing, In_Queue, Offline, Canceled, Failed, Has_Problem, Unknown
}
