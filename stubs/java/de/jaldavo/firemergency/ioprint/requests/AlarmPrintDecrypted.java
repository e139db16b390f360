/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.requests;

public class AlarmPrintDecrypted {

	/** the PDF, Base64 */
	private String pdf;
	private int copies = 1;

	public String getPdf() {
		return pdf;
	}

	public void setPdf(String pdf) {
		this.pdf = pdf;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}
}
