/*
 * Checked exception with a message and an optional cause, adding no state beyond Exception.
 */
package de.jaldavo.ioespa.helper.exceptions;

public class IOEspaMqttException extends Exception {

	private static final long serialVersionUID = 1L;

	public IOEspaMqttException(String message) {
		super(message);
	}

	public IOEspaMqttException(String message, Throwable cause) {
		super(message, cause);
	}
}
