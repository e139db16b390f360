/*
 * Checked exception carrying a message and, optionally, the underlying cause; it adds no state of
 * its own.
 */
package de.jaldavo.ioespa.helper.exceptions;

public class FE2HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public FE2HttpException(String message) {
		super(message);
	}

	public FE2HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
