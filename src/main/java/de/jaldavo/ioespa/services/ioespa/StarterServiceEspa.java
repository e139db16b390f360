/*
 * Starts the ESPA side of the application, in order: the serial inputs, the periodic heartbeat and
 * the heartbeat analyzer, but only when an MQTT configuration exists.
 */
package de.jaldavo.ioespa.services.ioespa;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.HeartbeatService;
import de.jaldavo.ioespa.services.StarterService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("espa")
public class StarterServiceEspa implements StarterService {

    /**
     * Captured once at construction; init checks this captured value, not a freshly loaded one.
     */
    private final MqttConfig config;
    private final EspaControlService espaControlService;
    private final HeartbeatService heartbeatService;
    private final ESPAHeartbeatAnalyzerService espaHeartbeatAnalyzerService;

    private final Logger logger = LoggerHelper.getLogger(getClass());

    @Autowired
    public StarterServiceEspa(ESPAHeartbeatAnalyzerService espaHeartbeatAnalyzerService, ConfigHolder configHolder, EspaControlService espaControlService,
                              HeartbeatService heartbeatService) {
        this.config = configHolder.getMqttConfig();
        this.espaControlService = espaControlService;
        this.heartbeatService = heartbeatService;
        this.espaHeartbeatAnalyzerService = espaHeartbeatAnalyzerService;
    }

    @Override
    public void init() {
        // Without an MQTT configuration none of the three services is started, and the log message
        // points the user to the web interface.
        if(config == null) {
            this.logger.warn("Keine Konfiguration gefunden, Anwendung wird nicht vollständig gestartet, bitte in Weboberfläche Konfiguration hinterlegen");
            return;
        }

        this.espaControlService.init();
        this.heartbeatService.scheduleHeartbeat();
        // The analyzer starts last, once the inputs it checks have been created; its first check
        // comes 30 seconds later.
        this.espaHeartbeatAnalyzerService.startHeartbeatAnalyzer();
    }
}
