/*
 * Name and value pair with a selected flag, created either empty for binding or with a name and a
 * value.
 */
package de.jaldavo.ioespa.rest.responses.espa;

public class EspaModelElement {

	private String name;
	private String value;
	private boolean selected;

	public EspaModelElement() {
	}

	public EspaModelElement(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Parses value as a decimal int; a null or non-numeric value throws NumberFormatException.
	 */
	public int getValueAsInt() {
		return Integer.parseInt(this.value);
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}
}
