/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.responses;

import java.util.Map;

public class IOPrintResponse {

	private String id;
	private EIOPrintResponseStatus status;
	private boolean saved;
	private Map<String, EPrinterResponse> printersResponse;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public EIOPrintResponseStatus getStatus() {
		return status;
	}

	public void setStatus(EIOPrintResponseStatus status) {
		this.status = status;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public Map<String, EPrinterResponse> getPrintersResponse() {
		return printersResponse;
	}

	public void setPrintersResponse(Map<String, EPrinterResponse> printersResponse) {
		this.printersResponse = printersResponse;
	}
}
