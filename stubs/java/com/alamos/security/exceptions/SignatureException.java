/* Stand-in for the exception of the same name in the maker's security library (served by no registry). */
package com.alamos.security.exceptions;

public class SignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
