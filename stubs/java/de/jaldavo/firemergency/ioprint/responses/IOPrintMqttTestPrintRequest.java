/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.responses;

import java.time.OffsetDateTime;

public class IOPrintMqttTestPrintRequest {

	private final OffsetDateTime timestamp;

	public IOPrintMqttTestPrintRequest(OffsetDateTime timestamp) {
		this.timestamp = timestamp;
	}

	public OffsetDateTime getTimestamp() {
		return timestamp;
	}
}
