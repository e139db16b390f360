/*
 * Turns a raw ESPA message from a serial port into a numbered, timestamped AlarmData record,
 * serialises it to JSON and hands it to HttpAlarmService when an HTTP host is configured,
 * otherwise straight to MqttService. It also forwards heartbeats over HTTP when active, while
 * HeartbeatServiceEspa sends the MQTT heartbeat itself.
 */
package de.jaldavo.ioespa.services.ioespa;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.ioespa.data.alarm.AlarmData;
import de.jaldavo.ioespa.data.mqtt.ESubTopic;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.FE2HttpException;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.TimeService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("espa")
public class AlarmService {

    private final Logger logger = LoggerHelper.getLogger(getClass());

    private final MqttService mqttService;
    private final HttpAlarmService httpAlarmService;
    private final TimeService timeService;

    /**
     * Shared by every handleAlarm call; Jackson's ObjectMapper may be used from several threads
     * once configured.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public AlarmService(MqttService mqttService, HttpAlarmService httpAlarmService, TimeService timeService) {
        this.mqttService = mqttService;
        this.httpAlarmService = httpAlarmService;
        this.timeService = timeService;
    }

    public void handleHeartbeat() {
        try {
            // With no HTTP host configured nothing is sent here; an HTTP failure is only logged,
            // not rethrown, so the caller's MQTT heartbeat still runs.
            if(this.httpAlarmService.isActive())
                this.httpAlarmService.handleHeartbeat();
        } catch (FE2HttpException e) {
            this.logger.error(e.getLocalizedMessage(), e);
            this.logger.warn("Hearbeat konnte nicht via HTTP verschickt werden, nutze MQTT...");
        }
    }

    public void handleAlarm(String rawMsg, String port) {
        this.logger.debug("handleAlarm()");
        // The counter is incremented before serialisation, so a message that fails to serialise
        // still uses up a number; the same value becomes the X-Alarm-ID header on the HTTP path.
        long counter = AlarmCounter.getAlarm().incrementAndGet();
        this.logger.debug("Aktueller Counter: {}", counter);
        AlarmData alarmData = new AlarmData(timeService.getAdjustedSystemTime(), rawMsg, port, counter);

        try {
            String msg = objectMapper.writeValueAsString(alarmData);
            this.logger.trace(msg);
            // HttpAlarmService falls back to MQTT on its own failures, so this branch only picks
            // the first channel.
            if(this.httpAlarmService.isActive()) {
                this.logger.info("Verschicke Alarm via HTTP...");
                this.httpAlarmService.handleAlarm(msg, counter);
            } else {
                this.logger.info("Verschicke Alarm via MQTT...");
                this.mqttService.handleAlarm(msg, ESubTopic.Alarm);
            }
        } catch(JsonProcessingException e) {
            this.logger.error("Fehler beim Konvertieren der AlarmData zur JSON", e);
        }
        this.logger.debug("handleAlarm() abgeschlossen");
    }
}
