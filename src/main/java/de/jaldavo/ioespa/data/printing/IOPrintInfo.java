package de.jaldavo.ioespa.data.printing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.jaldavo.firemergency.ioprint.responses.IOPrintResponse;

import java.util.Map;

/**
 * Die Antwort an FE2 und, nur intern, die Druckaufträge je Drucker
 */
public class IOPrintInfo extends IOPrintResponse {

	private Map<String, JobInfo> printersJobInfo;

	@JsonIgnore
	public Map<String, JobInfo> getPrintersJobInfo() {
		return printersJobInfo;
	}

	public void setPrintersJobInfo(Map<String, JobInfo> printersJobInfo) {
		this.printersJobInfo = printersJobInfo;
	}
}
