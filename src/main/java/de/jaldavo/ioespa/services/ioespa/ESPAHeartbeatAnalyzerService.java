/*
 * Watches the ESPA inputs on a single scheduled thread and restarts the whole application when a
 * port that has already shown a heartbeat loses it. A port name is armed only after its first
 * heartbeat is seen, so a port that never reports one never triggers a restart.
 * startHeartbeatAnalyzer is meant to run after the inputs exist; it empties the armed set and
 * replaces any earlier schedule.
 */
package de.jaldavo.ioespa.services.ioespa;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.espa.ESPAInput;
import de.jaldavo.ioespa.helper.LoggerHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("espa")
public class ESPAHeartbeatAnalyzerService {

    /** Interval of the heartbeat check in seconds */
    public static final int HEARTBEAT_IN_S = 30;

    private final EspaControlService espaControlService;

    private final Logger logger = LoggerHelper.getLogger(this.getClass());

    private ScheduledExecutorService executorService;
    /**
     * Names of armed ports, keyed by port name; filled and read inside checkHeartbeat and emptied
     * on each start.
     */
    private final Set<String> hadAtLeastOneHeartbeat = new HashSet<>();

    @Autowired
    @Lazy
    public ESPAHeartbeatAnalyzerService(EspaControlService espaControlService) {
        this.espaControlService = espaControlService;
    }

    public void startHeartbeatAnalyzer() {
        if(executorService != null) {
            // The old schedule is shut down gracefully, so a check already running may still
            // finish after the new executor exists.
            executorService.shutdown();
        }
        executorService = Executors.newScheduledThreadPool(1);
        hadAtLeastOneHeartbeat.clear();
        this.logger.info("Start heartbeat analyzer every {} seconds...", HEARTBEAT_IN_S);
        // The first check runs 30 seconds after start, then every 30 seconds.
        executorService.scheduleAtFixedRate(this::checkHeartbeat, HEARTBEAT_IN_S, HEARTBEAT_IN_S, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        if(executorService != null) {
            executorService.shutdownNow();
        }
    }

    private void checkHeartbeat() {
        List<ESPAInput> inputs = espaControlService.getInputs();
        this.logger.debug("Check last heartbeat for {} inputs...", inputs.size());
        inputs.forEach(i -> {
            String name = i.getPort().getName();
            boolean hadHeartbeat = hadAtLeastOneHeartbeat.contains(name);
            this.logger.debug("hadAtLeastOneHeartbeat for {} = {}", name, hadHeartbeat);
            // Example: a port with a heartbeat at the 30 s check is armed; if it has none at the
            // 60 s check, the application restarts.
            if(!hadHeartbeat) {
                if(i.hasEspaHeartbeat()) {
                    this.hadAtLeastOneHeartbeat.add(name);
                    this.logger.info("Port {} finally has heartbeat (total={})!", name, hadAtLeastOneHeartbeat.size());
                } else {
                    this.logger.debug("Port {} does not yet have any heartbeat!", name);
                }
            } else {
                if(i.hasEspaHeartbeat()) {
                    this.logger.debug("Port {} still has heartbeat! Nothing to do", name);
                } else {
                    Date lastHeartbeat = new Date(i.getLastHeartbeat());
                    this.logger.error("Port {} has no heartbeat anymore. Last heartbeat {}", name, lastHeartbeat);
                    this.logger.error("Restart IOespa!!");
                    IOEspaApplication.restart();
                }
            }
        });
    }
}
