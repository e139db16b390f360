/*
 * Builds a StatusResponse from MQTT, time, version and printer services. The overall status is OK
 * only when MQTT is configured, active and connected and no printer matches the error predicate.
 * Timestamps are rendered in Berlin time. The IP comes from the JVM on Windows and from an
 * external command elsewhere.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.responses.status.ESystemStatus;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.ioprint.PrinterService;
import de.jaldavo.ioespa.services.ioprint.predicates.PrinterErrorPredicate;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

/**
 * Liefert Informationen zum aktuellen Status
 */
@Service
public class StatusInfoService {
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final MqttService mqttService;
    private final TimeService timeService;
    /**
     * May be null when no PrinterService bean exists; getStatus then skips the printer check.
     */
    private final PrinterService printerService;
    /**
     * Renders as "yyyy-MM-dd HH:mm:ss z" in Berlin time; e.g. epoch 0 formats as "1970-01-01
     * 01:00:00 CET".
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.of("Europe/Berlin"));
    /**
     * Null when no MQTT configuration exists; then the status is ERROR, missingConfig is true and
     * mqttActive is left unset.
     */
    private final MqttConfig ioConfig;
    private final VersionService versionService;

    public StatusInfoService(MqttService mqttService, TimeService timeService, ConfigHolder configHolder, VersionService versionService,
                             @Nullable PrinterService printerService) {
        this.mqttService = mqttService;
        this.timeService = timeService;
        this.printerService = printerService;
        this.versionService = versionService;
        this.ioConfig = configHolder.getMqttConfig();
    }

    public StatusResponse getSystemStatus() {
        StatusResponse statusResponse = new StatusResponse();
        statusResponse.setStatus(getStatus());

        // Uses the adjusted system time from TimeService, not the raw clock.
        Instant current = Instant.ofEpochMilli(timeService.getAdjustedSystemTime());
        statusResponse.setCurrentTimestamp(getFormatter().format(current));
        statusResponse.setMqttConnected(mqttService.isConnected());

        statusResponse.setIoespaVersion(versionService.getCurrentVersion());
        statusResponse.setSpringVersion(versionService.getSpringVersion());
        statusResponse.setJavaVersion(versionService.getJavaVersion());
        if (ioConfig != null) {
            statusResponse.setMqttActive(ioConfig.isMqttActive());
        }

        Instant lastSync = Instant.ofEpochMilli(timeService.getLastSync());
        statusResponse.setLastNtpSync(getFormatter().format(lastSync));

        try {
            // Chosen by OS name. On Windows the local host's address comes from the JVM; elsewhere
            // ExecuteCommandHelper.HOSTNAME is run and its whole standard output is stored as the
            // IP text.
            if (System.getProperty("os.name").contains("Win")) {
                statusResponse.setIp(InetAddress.getLocalHost().getHostAddress());
            } else {
                Process proc = Runtime.getRuntime().exec(ExecuteCommandHelper.HOSTNAME);
                try {
                    statusResponse.setIp(new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                } finally {
                    // Destroyed in finally, so the process is ended even when reading its output
                    // fails.
                    proc.destroy();
                }
            }

        } catch (IOException e) {
            logger.trace("Fehler beim Holen der IP-Adresse", e);
        }
        statusResponse.setUptime(timeService.calculateUptime());
        statusResponse.setMissingConfig(ioConfig == null);
        return statusResponse;
    }

    /**
     * Liefert OK oder Fehler, je nach Verbindung des Mqtt-Dienstes und Druckerstatus
     *
     * @return Status
     */
    private ESystemStatus getStatus() {
        if (ioConfig == null) {
            return ESystemStatus.ERROR;
        }
        // E.g. active and connected with no printer in error gives OK; a disconnected client,
        // inactive MQTT, or any printer matching PrinterErrorPredicate gives ERROR.
        if (ioConfig.isMqttActive() && mqttService.isConnected()) {
            boolean hasPrinterError = printerService != null && printerService.getPrinterStatusList().stream().anyMatch(new PrinterErrorPredicate());
            return hasPrinterError ? ESystemStatus.ERROR : ESystemStatus.OK;
        } else {
            return ESystemStatus.ERROR;
        }

    }

    /**
     * Liefert den festgelegten Formatter
     *
     * @return Formatter
     */
    private DateTimeFormatter getFormatter() {
        return formatter;
    }

    /**
     * Formatiert ein Long als Zeitstempel, falls dieser nicht negativ ist, der eingestellten Konvention folgend
     *
     * @param timestamp
     *            zu formatierende Zahl
     * @return formatiertes Ergebnis oder leeren String
     */
    public String formatTimestamp(long timestamp) {
        // Negative values give an empty string; e.g. -1 gives "", while 0 still formats as the
        // epoch in Berlin time.
        if (timestamp < 0) {
            return "";
        }
        return getFormatter().format(Instant.ofEpochMilli(timestamp));
    }
}
