/*
 * Mutable request body carrying one submission of settings. It arrives with a text payload, limits
 * for file retention and cleaning, a log level given as text, and a duplex switch. It has no
 * validation or derived values of its own.
 */
package de.jaldavo.ioespa.rest.requests;

public class StringConfigRequest {

	private String content;
	/**
	 * The boxed Long fields can be null when a value is absent, unlike duplexOn, which defaults to
	 * false.
	 */
	private Long numberSavedFiles;
	private Long cleaningInterval;
	private String logLevelStr;
	private boolean duplexOn;

	public String getContent() {
		return this.content;
	}

	public Long getNumberSavedFiles() {
		return this.numberSavedFiles;
	}

	public Long getCleaningInterval() {
		return this.cleaningInterval;
	}

	public String getLogLevelStr() {
		return this.logLevelStr;
	}

	public boolean isDuplexOn() {
		return this.duplexOn;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public void setNumberSavedFiles(final Long numberSavedFiles) {
		this.numberSavedFiles = numberSavedFiles;
	}

	public void setCleaningInterval(final Long cleaningInterval) {
		this.cleaningInterval = cleaningInterval;
	}

	public void setLogLevelStr(final String logLevelStr) {
		this.logLevelStr = logLevelStr;
	}

	public void setDuplexOn(final boolean duplexOn) {
		this.duplexOn = duplexOn;
	}
}
