/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.requests;

public class AlarmPrintDecryptedRequest {

	private String id;
	private String timestamp;
	private AlarmPrintDecrypted alarmPrint;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public AlarmPrintDecrypted getAlarmPrint() {
		return alarmPrint;
	}

	public void setAlarmPrint(AlarmPrintDecrypted alarmPrint) {
		this.alarmPrint = alarmPrint;
	}
}
