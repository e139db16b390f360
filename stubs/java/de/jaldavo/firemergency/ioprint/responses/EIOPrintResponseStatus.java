/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.responses;

public enum EIOPrintResponseStatus {
	SUCCESSFUL, PARSE_ERROR, PUBLIC_KEY_INCORRECT, SIGNATURE_INCORRECT, DECRYPTION_ERROR, PDF_DAMAGED, NO_PRINTERS, OLD_ALARM
}
