/*
 * Records the progress of a multi-step setup wizard: pass/fail flags with messages for local
 * printing, configuration, MQTT, FE2 printing and the password, six password-rule checks, the FE2
 * test alarm's status strings and sending time, the current step and a finish flag. toProperties
 * flattens this state into string Properties, and fromProperties rebuilds an instance from them,
 * filling in defaults for missing keys. reset returns an existing instance to the same state that
 * fromProperties gives for an empty Properties. All fields change only through the setters, which
 * store values unchecked.
 */
package de.jaldavo.ioespa.data.config;

import java.util.Properties;

public class SetupWizardConfig implements ConfigFile {

	private boolean localPrintingOk;
	private String localPrintingMessage;
	private boolean configurationOk;
	private String configurationMessage;
	private boolean mqttOk;
	private String mqttMessage;

	private boolean fe2PrintingOk;
	private String fe2PrintingMessage;
	private String fe2PrintingAlarmReceived;
	private String fe2PrintingAlarmParsed;
	private String fe2PrintingAlarmPrinting;
	private String fe2PrintingAlarmError;
	/**
	 * Boxed Long rather than long, so it is null on a freshly constructed instance until reset,
	 * fromProperties or the setter assigns it.
	 */
	private Long fe2PrintingAlarmSendingTime;
	
	private boolean passwordOk;
	private String passwordMessage;

	private boolean passHasDigit;
	private boolean passHasCapital;
	private boolean passHasLowerCase;
	private boolean passLengthOk;
	private boolean passEquals;
	private boolean passNotEmpty;
	
	
	/**
	 * The wizard starts at step 1; reset and a missing step key both restore this value.
	 */
	private int step = 1;
	private boolean finish = false;
	
	@Override
	public Properties toProperties() {
		
		// Properties.setProperty rejects null values with a NullPointerException, as Hashtable
		// does, so every message and alarm string must be non-null before this runs. On a fresh
		// instance they are null; reset and fromProperties set them to "" or a status name.
		Properties props = new Properties();
		props.setProperty("localPrintingOk",String.valueOf(localPrintingOk));
		props.setProperty("configurationOk",String.valueOf(configurationOk));
		props.setProperty("fe2PrintingOk",String.valueOf(fe2PrintingOk));
		props.setProperty("mqttOk",String.valueOf(mqttOk));
		props.setProperty("passwordOk",String.valueOf(passwordOk));
		props.setProperty("finish",String.valueOf(finish));
		props.setProperty("passHasDigit",String.valueOf(passHasDigit));
		props.setProperty("passHasCapital",String.valueOf(passHasCapital));
		props.setProperty("passHasLowerCase",String.valueOf(passHasLowerCase));
		props.setProperty("passLengthOk",String.valueOf(passLengthOk));
		props.setProperty("passNotEmpty",String.valueOf(passNotEmpty));
		props.setProperty("passEquals",String.valueOf(passEquals));
		props.setProperty("finish",String.valueOf(finish));
		props.setProperty("localPrintingMessage",localPrintingMessage);
		props.setProperty("configurationMessage",configurationMessage);
		props.setProperty("fe2PrintingMessage",fe2PrintingMessage);
		props.setProperty("passwordMessage",passwordMessage);
		props.setProperty("mqttMessage",mqttMessage);
		props.setProperty("step",String.valueOf(step));
		props.setProperty("fe2PrintingAlarmReceived", fe2PrintingAlarmReceived);
		props.setProperty("fe2PrintingAlarmParsed", fe2PrintingAlarmParsed);
		props.setProperty("fe2PrintingAlarmPrinting", fe2PrintingAlarmPrinting);
		props.setProperty("fe2PrintingAlarmError", fe2PrintingAlarmError);
		// String.valueOf picks the Object overload for the boxed Long, so a null time is written
		// as the text null instead of throwing.
		props.setProperty("fe2PrintingAlarmSendingTime", String.valueOf(fe2PrintingAlarmSendingTime));
		
		return props;
	}
	
	public static SetupWizardConfig fromProperties(Properties properties) {
		
		// The five overall Ok flags default to null rather than "false";
		// Boolean.parseBoolean(null) returns false, so a missing key still yields false.
		String localPrintingOk = properties.getProperty("localPrintingOk", null);
		String configurationOk = properties.getProperty("configurationOk", null);
		String fe2PrintingOk = properties.getProperty("fe2PrintingOk", null);
		String passwordOk = properties.getProperty("passwordOk", null);
		String mqttOk = properties.getProperty("mqttOk", null);
		String passEquals = properties.getProperty("passEquals", "false");
		String passHasCapital = properties.getProperty("passHasCapital", "false");
		String passHasLowerCase = properties.getProperty("passHasLowerCase", "false");
		String passHasDigit = properties.getProperty("passHasDigit", "false");
		String passLengthOk = properties.getProperty("passLengthOk", "false");
		String passNotEmpty = properties.getProperty("passNotEmpty", "false");
		String localPrintingMessage = properties.getProperty("localPrintingMessage", "");
		String configurationMessage = properties.getProperty("configurationMessage", "");
		String fe2PrintingMessage = properties.getProperty("fe2PrintingMessage", "");
		String passwordMessage = properties.getProperty("passwordMessage", "");
		String mqttMessage = properties.getProperty("mqttMessage", "");
		// Defaults match reset: step 1, finish false, empty messages, Unknown statuses and time 0.
		// For example, Properties holding only step=3 give an instance at step 3 with every flag
		// false and every message empty.
		String step = properties.getProperty("step", "1");
		String finish = properties.getProperty("finish", "false");
		
		// Alarm statuses are kept as enum constant names, not enum values, and whatever string is
		// stored is copied without checking that it names a constant.
		String fe2PrintingAlarmReceived = properties.getProperty("fe2PrintingAlarmReceived", EWizardResponseStatus.Unknown.name());
		String fe2PrintingAlarmParsed = properties.getProperty("fe2PrintingAlarmParsed", EWizardResponseStatus.Unknown.name());
		String fe2PrintingAlarmPrinting = properties.getProperty("fe2PrintingAlarmPrinting", EWizardResponseStatus.Unknown.name());
		String fe2PrintingAlarmError = properties.getProperty("fe2PrintingAlarmError", "");
		String fe2PrintingAlarmSendingTime = properties.getProperty("fe2PrintingAlarmSendingTime", "0");
		
		SetupWizardConfig config = new SetupWizardConfig();
		
		// Integer.parseInt and Long.parseLong throw NumberFormatException for non-numeric text
		// such as an empty value, so a malformed entry fails here instead of falling back to a
		// default.
		config.setStep(Integer.parseInt(step));
		// Boolean.parseBoolean accepts true in any letter case and maps every other string,
		// including yes or 1, to false.
		config.setFinish(Boolean.parseBoolean(finish));
		config.setConfigurationOk(Boolean.parseBoolean(configurationOk));
		config.setFe2PrintingOk(Boolean.parseBoolean(fe2PrintingOk));
		config.setLocalPrintingOk(Boolean.parseBoolean(localPrintingOk));
		config.setMqttOk(Boolean.parseBoolean(mqttOk));
		config.setPasswordOk(Boolean.parseBoolean(passwordOk));
		config.setPassEquals(Boolean.parseBoolean(passEquals));
		config.setPassNotEmpty(Boolean.parseBoolean(passNotEmpty));
		config.setPassHasCapital(Boolean.parseBoolean(passHasCapital));
		config.setPassHasLowerCase(Boolean.parseBoolean(passHasLowerCase));
		config.setPassHasDigit(Boolean.parseBoolean(passHasDigit));
		config.setPassLengthOk(Boolean.parseBoolean(passLengthOk));
		config.setConfigurationMessage(configurationMessage);
		config.setFe2PrintingMessage(fe2PrintingMessage);
		config.setLocalPrintingMessage(localPrintingMessage);
		config.setPasswordMessage(passwordMessage);
		config.setMqttMessage(mqttMessage);
		config.setFe2PrintingAlarmError(fe2PrintingAlarmError);
		config.setFe2PrintingAlarmReceived(fe2PrintingAlarmReceived);
		config.setFe2PrintingAlarmParsed(fe2PrintingAlarmParsed);
		config.setFe2PrintingAlarmPrinting(fe2PrintingAlarmPrinting);
		config.setFe2PrintingAlarmSendingTime(Long.parseLong(fe2PrintingAlarmSendingTime));
		
		return config;
	}
	
	/**
	 * Sets every field to its fromProperties default, so afterwards the instance matches one read
	 * from empty Properties, and toProperties can write all keys without meeting a null value.
	 */
	public void reset() {
		
		setConfigurationOk(false);
		setFe2PrintingOk(false);
		setLocalPrintingOk(false);
		setMqttOk(false);
		setPasswordOk(false);
		setConfigurationMessage("");
		setFe2PrintingMessage("");
		setLocalPrintingMessage("");
		setMqttMessage("");
		setPasswordMessage("");
		setStep(1);
		setFinish(false);
		setPassEquals(false);
		setPassHasCapital(false);
		setPassHasLowerCase(false);
		setPassHasDigit(false);
		setPassLengthOk(false);
		setPassNotEmpty(false);


		// The alarm-tracking fields are cleared last: the time goes back to 0, each status to the
		// Unknown name, and the error to an empty string.
		setFe2PrintingAlarmSendingTime(0L);
		setFe2PrintingAlarmReceived(EWizardResponseStatus.Unknown.name());
		setFe2PrintingAlarmParsed(EWizardResponseStatus.Unknown.name());
		setFe2PrintingAlarmPrinting(EWizardResponseStatus.Unknown.name());
		setFe2PrintingAlarmError("");
	}


	public boolean isLocalPrintingOk() {
		return localPrintingOk;
	}

	public String getLocalPrintingMessage() {
		return localPrintingMessage;
	}

	public boolean isConfigurationOk() {
		return configurationOk;
	}

	public String getConfigurationMessage() {
		return configurationMessage;
	}

	public boolean isMqttOk() {
		return mqttOk;
	}

	public String getMqttMessage() {
		return mqttMessage;
	}

	public boolean isFe2PrintingOk() {
		return fe2PrintingOk;
	}

	public String getFe2PrintingMessage() {
		return fe2PrintingMessage;
	}

	public String getFe2PrintingAlarmReceived() {
		return fe2PrintingAlarmReceived;
	}

	public String getFe2PrintingAlarmParsed() {
		return fe2PrintingAlarmParsed;
	}

	public String getFe2PrintingAlarmPrinting() {
		return fe2PrintingAlarmPrinting;
	}

	public String getFe2PrintingAlarmError() {
		return fe2PrintingAlarmError;
	}

	/**
	 * Returns the boxed value, which is null only while no reset, fromProperties or setter call
	 * has assigned it; unboxing it to long in that state throws NullPointerException.
	 */
	public Long getFe2PrintingAlarmSendingTime() {
		return fe2PrintingAlarmSendingTime;
	}

	public boolean isPasswordOk() {
		return passwordOk;
	}

	public String getPasswordMessage() {
		return passwordMessage;
	}

	public boolean isPassHasDigit() {
		return passHasDigit;
	}

	public boolean isPassHasCapital() {
		return passHasCapital;
	}

	public boolean isPassHasLowerCase() {
		return passHasLowerCase;
	}

	public boolean isPassLengthOk() {
		return passLengthOk;
	}

	public boolean isPassEquals() {
		return passEquals;
	}

	public boolean isPassNotEmpty() {
		return passNotEmpty;
	}

	public int getStep() {
		return step;
	}

	public boolean isFinish() {
		return finish;
	}

	/**
	 * Each Ok setter changes only its flag; the paired message keeps its old text until its own
	 * setter is called.
	 */
	public void setLocalPrintingOk(boolean localPrintingOk) {
		this.localPrintingOk = localPrintingOk;
	}

	public void setLocalPrintingMessage(String localPrintingMessage) {
		this.localPrintingMessage = localPrintingMessage;
	}

	public void setConfigurationOk(boolean configurationOk) {
		this.configurationOk = configurationOk;
	}

	public void setConfigurationMessage(String configurationMessage) {
		this.configurationMessage = configurationMessage;
	}

	public void setMqttOk(boolean mqttOk) {
		this.mqttOk = mqttOk;
	}

	public void setMqttMessage(String mqttMessage) {
		this.mqttMessage = mqttMessage;
	}

	public void setFe2PrintingOk(boolean fe2PrintingOk) {
		this.fe2PrintingOk = fe2PrintingOk;
	}

	public void setFe2PrintingMessage(String fe2PrintingMessage) {
		this.fe2PrintingMessage = fe2PrintingMessage;
	}

	public void setFe2PrintingAlarmReceived(String fe2PrintingAlarmReceived) {
		this.fe2PrintingAlarmReceived = fe2PrintingAlarmReceived;
	}

	public void setFe2PrintingAlarmParsed(String fe2PrintingAlarmParsed) {
		this.fe2PrintingAlarmParsed = fe2PrintingAlarmParsed;
	}

	public void setFe2PrintingAlarmPrinting(String fe2PrintingAlarmPrinting) {
		this.fe2PrintingAlarmPrinting = fe2PrintingAlarmPrinting;
	}

	public void setFe2PrintingAlarmError(String fe2PrintingAlarmError) {
		this.fe2PrintingAlarmError = fe2PrintingAlarmError;
	}

	/**
	 * Accepts null; toProperties then writes the literal text null for this key.
	 */
	public void setFe2PrintingAlarmSendingTime(Long fe2PrintingAlarmSendingTime) {
		this.fe2PrintingAlarmSendingTime = fe2PrintingAlarmSendingTime;
	}

	public void setPasswordOk(boolean passwordOk) {
		this.passwordOk = passwordOk;
	}

	public void setPasswordMessage(String passwordMessage) {
		this.passwordMessage = passwordMessage;
	}

	public void setPassHasDigit(boolean passHasDigit) {
		this.passHasDigit = passHasDigit;
	}

	public void setPassHasCapital(boolean passHasCapital) {
		this.passHasCapital = passHasCapital;
	}

	public void setPassHasLowerCase(boolean passHasLowerCase) {
		this.passHasLowerCase = passHasLowerCase;
	}

	public void setPassLengthOk(boolean passLengthOk) {
		this.passLengthOk = passLengthOk;
	}

	public void setPassEquals(boolean passEquals) {
		this.passEquals = passEquals;
	}

	public void setPassNotEmpty(boolean passNotEmpty) {
		this.passNotEmpty = passNotEmpty;
	}

	/**
	 * No range check: any int, including 0 or negatives, is stored and serialized as given.
	 */
	public void setStep(int step) {
		this.step = step;
	}

	/**
	 * Setting finish leaves step and every Ok flag untouched; these values are kept independently
	 * of each other.
	 */
	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	
}
