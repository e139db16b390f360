/*
 * Startup hook for the print profile. init records that no update is in progress and calls
 * rescheduleStopping on FrpService. Only when an MQTT configuration exists does it go on to
 * schedule the heartbeat and restart CUPS.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.HeartbeatService;
import de.jaldavo.ioespa.services.StarterService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("print")
public class StarterServicePrint implements StarterService {

    private final MqttConfig config;
    private final HeartbeatService heartbeatService;
    private final FrpService frpService;
    private final ConfigurationService configurationService;
    private final PrinterService printerService;

    private final Logger logger = LoggerHelper.getLogger(this.getClass());

    @Autowired
    public StarterServicePrint(
            ConfigHolder configHolder,
            HeartbeatService heartbeatService,
            FrpService frpService,
            ConfigurationService configurationService,
            PrinterService printerService
    ) {
        // The MQTT config is read once, at construction; if it is null then, init stops early even
        // if a configuration is stored later.
        this.config = configHolder.getMqttConfig();
        this.heartbeatService = heartbeatService;
        this.frpService = frpService;
        this.configurationService = configurationService;
        this.printerService = printerService;
    }

    @Override
    public void init() {
        this.configurationService.updatingStarted(false);
        this.frpService.rescheduleStopping();

        // The first two steps have already run without any configuration; this early return skips
        // only the heartbeat and the CUPS restart.
        if (this.config == null) {
            logger.warn("Keine Konfiguration gefunden, Anwendung wird nicht vollständig gestartet, bitte in Weboberfläche Konfiguration hinterlegen");
            return;
        }
        heartbeatService.scheduleHeartbeat();
        this.printerService.restartCups();
    }
}
