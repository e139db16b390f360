/*
 * Mutable holder for the state of a multi-step setup process. It keeps a step counter, a finish
 * flag and the printer list. For each of five checks (local printing, configuration, MQTT, fe2
 * printing and password) it keeps an outcome flag paired with a message. It also keeps four
 * fe2PrintingAlarm texts and a PasswordValidator. Nothing is computed: every setter assigns its
 * argument as is and every getter returns the stored reference, so callers can fill and read
 * fields in any order.
 */
package de.jaldavo.ioespa.rest.responses.ioprint;

import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;

import java.util.List;

public class SetupWizard {
    /**
     * The list is kept by reference, not copied, so later changes the caller makes to that list
     * show through getPrinters.
     */
    private List<PrinterStatusResponse> printers;
    /**
     * Starts at 0 after the no-argument constructor, and setStep enforces no range, so negative or
     * out-of-range steps are stored as given.
     */
    private int step;
    private boolean finish;

    /**
     * Boxed Boolean rather than boolean, so null can mean the check has not been reported yet, as
     * distinct from false; the same holds for the other four ...Ok fields. Unboxing
     * getLocalPrintingOk into a boolean while it is still null throws a NullPointerException.
     */
    private Boolean localPrintingOk;
    /**
     * Paired with localPrintingOk but set independently, so nothing ties a message to a particular
     * outcome.
     */
    private String localPrintingMessage;

    private Boolean configurationOk;
    private String configurationMessage;

    private Boolean mqttOk;
    private String mqttMessage;

    private Boolean fe2PrintingOk;
    private String fe2PrintingMessage;

    private Boolean passwordOk;
    private String passwordMessage;

    /**
     * The four fe2PrintingAlarm texts are plain strings set one by one; the class neither orders
     * nor checks them.
     */
    private String fe2PrintingAlarmReceived;
    private String fe2PrintingAlarmParsed;
    private String fe2PrintingAlarmPrinting;
    private String fe2PrintingAlarmError;

    /**
     * setPasswordValidation stores the reference as given without running or checking it.
     */
    private PasswordValidator passwordValidation;

    /**
     * Leaves every reference field null, step at 0 and finish false until setters run.
     */
    public SetupWizard() { }

    public List<PrinterStatusResponse> getPrinters() {
        return this.printers;
    }

    public int getStep() {
        return this.step;
    }

    public boolean isFinish() {
        return this.finish;
    }

    public Boolean getLocalPrintingOk() {
        return this.localPrintingOk;
    }

    public String getLocalPrintingMessage() {
        return this.localPrintingMessage;
    }

    public Boolean getConfigurationOk() {
        return this.configurationOk;
    }

    public String getConfigurationMessage() {
        return this.configurationMessage;
    }

    public Boolean getMqttOk() {
        return this.mqttOk;
    }

    public String getMqttMessage() {
        return this.mqttMessage;
    }

    public Boolean getFe2PrintingOk() {
        return this.fe2PrintingOk;
    }

    public String getFe2PrintingMessage() {
        return this.fe2PrintingMessage;
    }

    public Boolean getPasswordOk() {
        return this.passwordOk;
    }

    public String getPasswordMessage() {
        return this.passwordMessage;
    }

    public String getFe2PrintingAlarmReceived() {
        return this.fe2PrintingAlarmReceived;
    }

    public String getFe2PrintingAlarmParsed() {
        return this.fe2PrintingAlarmParsed;
    }

    public String getFe2PrintingAlarmPrinting() {
        return this.fe2PrintingAlarmPrinting;
    }

    public String getFe2PrintingAlarmError() {
        return this.fe2PrintingAlarmError;
    }

    public PasswordValidator getPasswordValidation() {
        return this.passwordValidation;
    }

    public void setPrinters(final List<PrinterStatusResponse> printers) {
        this.printers = printers;
    }

    public void setStep(final int step) {
        this.step = step;
    }

    public void setFinish(final boolean finish) {
        this.finish = finish;
    }

    public void setLocalPrintingOk(final Boolean localPrintingOk) {
        this.localPrintingOk = localPrintingOk;
    }

    public void setLocalPrintingMessage(final String localPrintingMessage) {
        this.localPrintingMessage = localPrintingMessage;
    }

    public void setConfigurationOk(final Boolean configurationOk) {
        this.configurationOk = configurationOk;
    }

    public void setConfigurationMessage(final String configurationMessage) {
        this.configurationMessage = configurationMessage;
    }

    public void setMqttOk(final Boolean mqttOk) {
        this.mqttOk = mqttOk;
    }

    public void setMqttMessage(final String mqttMessage) {
        this.mqttMessage = mqttMessage;
    }

    public void setFe2PrintingOk(final Boolean fe2PrintingOk) {
        this.fe2PrintingOk = fe2PrintingOk;
    }

    public void setFe2PrintingMessage(final String fe2PrintingMessage) {
        this.fe2PrintingMessage = fe2PrintingMessage;
    }

    public void setPasswordOk(final Boolean passwordOk) {
        this.passwordOk = passwordOk;
    }

    public void setPasswordMessage(final String passwordMessage) {
        this.passwordMessage = passwordMessage;
    }

    public void setFe2PrintingAlarmReceived(final String fe2PrintingAlarmReceived) {
        this.fe2PrintingAlarmReceived = fe2PrintingAlarmReceived;
    }

    public void setFe2PrintingAlarmParsed(final String fe2PrintingAlarmParsed) {
        this.fe2PrintingAlarmParsed = fe2PrintingAlarmParsed;
    }

    public void setFe2PrintingAlarmPrinting(final String fe2PrintingAlarmPrinting) {
        this.fe2PrintingAlarmPrinting = fe2PrintingAlarmPrinting;
    }

    public void setFe2PrintingAlarmError(final String fe2PrintingAlarmError) {
        this.fe2PrintingAlarmError = fe2PrintingAlarmError;
    }

    public void setPasswordValidation(final PasswordValidator passwordValidation) {
        this.passwordValidation = passwordValidation;
    }

}
