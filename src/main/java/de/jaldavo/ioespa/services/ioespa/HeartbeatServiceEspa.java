/*
 * Sends a heartbeat immediately and then every five minutes on one scheduled thread, first over
 * HTTP through AlarmService when a host is set, then always over MQTT.
 */
package de.jaldavo.ioespa.services.ioespa;

import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.HeartbeatService;
import de.jaldavo.ioespa.services.MqttService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("espa")
public class HeartbeatServiceEspa implements HeartbeatService {

    /** In minutes */
    public static final int HEARTBEAT_SCHEDULE_IN_M = 5;
    private final Logger logger = LoggerHelper.getLogger(getClass());

    private final MqttService mqttService;
    /**
     * Created in the constructor; each scheduleHeartbeat call adds another periodic task to it.
     */
    private final ScheduledExecutorService executorService;

    private final AlarmService alarmService;

    public HeartbeatServiceEspa(MqttService mqttService, AlarmService alarmService) {
        this.mqttService = mqttService;
        this.alarmService = alarmService;
        this.executorService = Executors.newScheduledThreadPool(1);
    }

    @Override
    public void scheduleHeartbeat() {
        this.executorService.scheduleAtFixedRate(this::sendHeartbeat, 0, HEARTBEAT_SCHEDULE_IN_M, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void stop() {
        this.executorService.shutdownNow();
    }

    private void sendHeartbeat() {
        this.logger.trace("Sende Heartbeat...");
        // HTTP failures are caught and logged inside AlarmService, so the MQTT send below still
        // runs.
        this.alarmService.handleHeartbeat();

        // The MQTT error is caught so the periodic task keeps running; a ScheduledExecutorService
        // cancels later runs of a task that throws.
        try {
            this.mqttService.handleHeartbeat();
        } catch (Exception e) {
            this.logger.error("Hearbeat konnte nicht via MQTT verschickt werden", e);
        }
    }

}
