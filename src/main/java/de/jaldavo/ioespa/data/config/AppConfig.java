/*
 * Mutable application settings that are written out as Properties. toProperties turns each of the
 * five fields into a string stored under a key equal to the field name, so the stored file mirrors
 * this class one to one.
 */
package de.jaldavo.ioespa.data.config;

import java.util.Properties;

public class AppConfig implements ConfigFile {

	/**
	 * Boxed so it can stay unset; String.valueOf then stores the text "null" for it, as it does
	 * for cleaningInterval and logLevelStr.
	 */
	private Long numberSavedFiles;
	private Long cleaningInterval;
	private String logLevelStr;
	private boolean duplexOn;
	private boolean updatedNow;

	@Override
	public Properties toProperties() {
		Properties props = new Properties();
		props.setProperty("numberSavedFiles", String.valueOf(numberSavedFiles));
		props.setProperty("cleaningInterval", String.valueOf(cleaningInterval));
		props.setProperty("logLevelStr", String.valueOf(logLevelStr));
		props.setProperty("duplexOn", String.valueOf(duplexOn));
		props.setProperty("updatedNow", String.valueOf(updatedNow));
		return props;
	}

	public Long getNumberSavedFiles() {
		return numberSavedFiles;
	}

	public void setNumberSavedFiles(Long numberSavedFiles) {
		this.numberSavedFiles = numberSavedFiles;
	}

	public Long getCleaningInterval() {
		return cleaningInterval;
	}

	public void setCleaningInterval(Long cleaningInterval) {
		this.cleaningInterval = cleaningInterval;
	}

	public String getLogLevelStr() {
		return logLevelStr;
	}

	public void setLogLevelStr(String logLevelStr) {
		this.logLevelStr = logLevelStr;
	}

	public boolean isDuplexOn() {
		return duplexOn;
	}

	public void setDuplexOn(boolean duplexOn) {
		this.duplexOn = duplexOn;
	}

	public boolean isUpdatedNow() {
		return updatedNow;
	}

	public void setUpdatedNow(boolean updatedNow) {
		this.updatedNow = updatedNow;
	}
}
