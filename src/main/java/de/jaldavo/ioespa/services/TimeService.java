/*
 * Keeps an NTP clock offset and reports uptime. When the MQTT configuration names an NTP server,
 * the constructor starts one daemon thread that syncs right away and then every 60 minutes, and
 * stop shuts it down when the bean is destroyed. syncTime writes the volatile offset and lastSync,
 * which getAdjustedSystemTime and getLastSync read from other threads. Without a server no thread
 * runs and the offset stays 0.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Laufzeit und Systemzeit, korrigiert um die Abweichung zum NTP-Server der Konfiguration
 */
@Service
public class TimeService {

    public static final int NTP_TIMEOUT_IN_MS = 5000;
    public static final int NTP_SYNC_IN_M = 60;

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final String ntpServer;
    /**
     * Milliseconds to add to the local clock; positive when the local clock is behind the server.
     */
    private volatile long offset;
    private volatile long lastSync;
    private ScheduledExecutorService executorService;

    public TimeService(ConfigHolder configHolder) {
        MqttConfig config = configHolder.getMqttConfig();
        this.ntpServer = config == null ? null : config.getNtp();
        if (StringUtils.isNotBlank(ntpServer)) {
            executorService = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "ntp");
                // A daemon thread does not keep the JVM alive once everything else has stopped.
                thread.setDaemon(true);
                return thread;
            });
            // Initial delay 0 starts the first sync at once in the background; syncTime catches
            // IOException, including unknown hosts, so a failed round does not end the schedule.
            executorService.scheduleAtFixedRate(this::syncTime, 0, NTP_SYNC_IN_M, TimeUnit.MINUTES);
        }
    }

    @PreDestroy
    public void stop() {
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    void syncTime() {
        NTPUDPClient client = new NTPUDPClient();
        // Each request waits at most NTP_TIMEOUT_IN_MS, 5 s, for an answer.
        client.setDefaultTimeout(Duration.ofMillis(NTP_TIMEOUT_IN_MS));
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(ntpServer));
            info.computeDetails();
            // When computeDetails yields no offset, the previous offset and lastSync stay in
            // place.
            if (info.getOffset() != null) {
                offset = info.getOffset();
                lastSync = System.currentTimeMillis();
                logger.info("Zeit mit NTP-Server {} abgeglichen, Abweichung {} ms", ntpServer, offset);
            }
        } catch (IOException e) {
            logger.warn("Zeitabgleich mit NTP-Server {} fehlgeschlagen: {}", ntpServer, e.getMessage());
        } finally {
            client.close();
        }
    }

    public String calculateUptime() {
        // For example, an uptime of 90061000 ms gives "1 Tage, 01:01:01".
        Duration uptime = Duration.ofMillis(ManagementFactory.getRuntimeMXBean().getUptime());
        return String.format("%d Tage, %02d:%02d:%02d", uptime.toDays(), uptime.toHoursPart(), uptime.toMinutesPart(), uptime.toSecondsPart());
    }

    public long getAdjustedSystemTime() {
        // offset is 0 until the first successful sync, so this is then the plain local time.
        return System.currentTimeMillis() + offset;
    }

    /** Zeitpunkt des letzten erfolgreichen Abgleichs, 0 wenn es noch keinen gab */
    public long getLastSync() {
        return lastSync;
    }
}
