/*
 * Request body with two string fields, first and second, bound through setters; the class itself
 * does not compare them.
 */
package de.jaldavo.ioespa.rest.requests;

public class PasswordChangeRequest {

	private String first;
	private String second;

	public String getFirst() {
		return this.first;
	}

	public String getSecond() {
		return this.second;
	}

	public void setFirst(final String first) {
		this.first = first;
	}

	public void setSecond(final String second) {
		this.second = second;
	}
}
