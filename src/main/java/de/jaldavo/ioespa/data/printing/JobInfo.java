package de.jaldavo.ioespa.data.printing;

import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;

import java.util.Optional;

/**
 * Status eines Druckauftrags auf einem Drucker und der Name des Auftrags in CUPS, falls einer angelegt wurde
 */
public class JobInfo {

	private final EPrinterResponse ePrinterResponse;
	private final Optional<String> jobName;

	public JobInfo(EPrinterResponse ePrinterResponse, Optional<String> jobName) {
		this.ePrinterResponse = ePrinterResponse;
		this.jobName = jobName;
	}

	public EPrinterResponse getEPrinterResponse() {
		return ePrinterResponse;
	}

	public Optional<String> getJobName() {
		return jobName;
	}
}
