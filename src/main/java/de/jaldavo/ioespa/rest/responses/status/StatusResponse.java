/*
 * Mutable snapshot for a status report. It holds an ESystemStatus value, host and timing texts,
 * version strings and MQTT and other service flags. It also holds lists of ComPortStatus and
 * PrinterStatusResponse entries, an HTTP endpoint, a subscriber flag and a jobs text. Every
 * accessor only stores or returns its field, so the object does no checking or formatting; whoever
 * fills it must supply ready-made strings and lists.
 */
package de.jaldavo.ioespa.rest.responses.status;

import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;

import java.util.List;

public class StatusResponse {

    private ESystemStatus status;
    private String ip;
    /**
     * Current time, uptime and NTP data are held as preformatted strings, so this class neither
     * parses nor formats times; their format is whatever the setter was given.
     */
    private String currentTimestamp;
    private String uptime;
    private String lastNtpSync;
    private String ntp;
    private String ioespaVersion;
    private String springVersion;
    private String javaVersion;
    /**
     * The field name starts with "is", but setMqttConnected and isMqttConnected drop that prefix,
     * so under JavaBean naming the property is mqttConnected, not isMqttConnected. Renaming the
     * accessors would change that property name. The same applies to isHttpConfigured,
     * isMqttActive, isFrpRunning and isSubscriber.
     */
    private boolean isMqttConnected;

    /**
     * Both lists are stored by reference, not copied, so changes made to them after setCom or
     * setPrinters are visible through the getters.
     */
    private List<ComPortStatus> com;
    private List<PrinterStatusResponse> printers;

    /**
     * Unlike the neighbouring flags, this field has no "is" prefix, though its getter is still
     * isMissingConfig.
     */
    private boolean missingConfig;
    private boolean isHttpConfigured;
    private boolean isMqttActive;
    private boolean isFrpRunning;
    private String httpEndpoint;

    private boolean isSubscriber;
    /**
     * Jobs are kept as one string rather than a list, so any structure inside it is up to whoever
     * sets it.
     */
    private String jobs;

    /**
     * Leaves all references null and all flags false until the setters run.
     */
    public StatusResponse() {
    }

    public ESystemStatus getStatus() {
        return this.status;
    }

    public String getIp() {
        return this.ip;
    }

    public String getCurrentTimestamp() {
        return this.currentTimestamp;
    }

    public String getUptime() {
        return this.uptime;
    }

    public String getLastNtpSync() {
        return this.lastNtpSync;
    }

    public String getNtp() {
        return this.ntp;
    }

    public String getIoespaVersion() {
        return this.ioespaVersion;
    }

    public String getSpringVersion() {
        return this.springVersion;
    }

    public String getJavaVersion() {
        return this.javaVersion;
    }

    public boolean isMqttConnected() {
        return this.isMqttConnected;
    }

    public List<ComPortStatus> getCom() {
        return this.com;
    }

    public List<PrinterStatusResponse> getPrinters() {
        return this.printers;
    }

    public boolean isMissingConfig() {
        return this.missingConfig;
    }

    public boolean isHttpConfigured() {
        return this.isHttpConfigured;
    }

    public boolean isMqttActive() {
        return this.isMqttActive;
    }

    public boolean isFrpRunning() {
        return this.isFrpRunning;
    }

    public String getHttpEndpoint() {
        return this.httpEndpoint;
    }

    public boolean isSubscriber() {
        return this.isSubscriber;
    }

    public String getJobs() {
        return this.jobs;
    }

    public void setStatus(final ESystemStatus status) {
        this.status = status;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setCurrentTimestamp(final String currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public void setUptime(final String uptime) {
        this.uptime = uptime;
    }

    public void setLastNtpSync(final String lastNtpSync) {
        this.lastNtpSync = lastNtpSync;
    }

    public void setNtp(final String ntp) {
        this.ntp = ntp;
    }

    public void setIoespaVersion(final String ioespaVersion) {
        this.ioespaVersion = ioespaVersion;
    }

    public void setSpringVersion(final String springVersion) {
        this.springVersion = springVersion;
    }

    public void setJavaVersion(final String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public void setMqttConnected(final boolean isMqttConnected) {
        this.isMqttConnected = isMqttConnected;
    }

    public void setCom(final List<ComPortStatus> com) {
        this.com = com;
    }

    public void setPrinters(final List<PrinterStatusResponse> printers) {
        this.printers = printers;
    }

    public void setMissingConfig(final boolean missingConfig) {
        this.missingConfig = missingConfig;
    }

    public void setHttpConfigured(final boolean isHttpConfigured) {
        this.isHttpConfigured = isHttpConfigured;
    }

    public void setMqttActive(final boolean isMqttActive) {
        this.isMqttActive = isMqttActive;
    }

    public void setFrpRunning(final boolean isFrpRunning) {
        this.isFrpRunning = isFrpRunning;
    }

    public void setHttpEndpoint(final String httpEndpoint) {
        this.httpEndpoint = httpEndpoint;
    }

    public void setSubscriber(final boolean isSubscriber) {
        this.isSubscriber = isSubscriber;
    }

    public void setJobs(final String jobs) {
        this.jobs = jobs;
    }

}
