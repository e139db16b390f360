/*
 * Renders the ESPA status page and triggers application restarts, under the espa profile only. The
 * system status from StatusInfoService is extended with one entry per ESPA input port. The overall
 * status is forced to ERROR unless the ports include at least one connected port and at least one
 * port with an ESPA heartbeat. A restart request hands off to the application restart and
 * redirects back to the status page.
 */
package de.jaldavo.ioespa.rest.controller.ioespa;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.espa.utils.serial.PortListener;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.responses.status.ComPortStatus;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.rest.responses.status.ESystemStatus;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.StatusInfoService;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@Profile("espa")
public class StatusController {

    private final Logger logger = LoggerHelper.getLogger(getClass());

    private final StatusInfoService statusInfoService;
    private final EspaControlService espaControlService;

    public StatusController(StatusInfoService statusInfoService, EspaControlService espaControlService) {
        this.statusInfoService = statusInfoService;
        this.espaControlService = espaControlService;
    }

    @GetMapping("/status")
    public String getSystemStatus(Model model, String error) {
        if (error != null) {
            model.addAttribute("error", error);
        }

        StatusResponse statusResponse = statusInfoService.getSystemStatus();
        statusResponse.setCom(getComPortStatusList());
        // Reads back the list just set, so the status check sees the same ports that the page
        // displays.
        statusResponse.setStatus(updateStatus(statusResponse.getStatus(), statusResponse.getCom()));

        model.addAttribute("response", statusResponse);
        model.addAttribute("appName", EAppName.IOEspa);
        model.addAttribute("isRestartingServicesDone", true);

        return "status";
    }

    /**
     * Can only downgrade the status. An empty list gives ERROR, and so do two ports that are both
     * connected but neither has an ESPA heartbeat. Only when all three checks pass is the incoming
     * status returned unchanged. The connected and heartbeat checks may be satisfied by different
     * ports.
     */
    private ESystemStatus updateStatus(ESystemStatus status, List<ComPortStatus> com) {
        if (CollectionUtils.isEmpty(com)) {
            return ESystemStatus.ERROR;
        }

        if (com.stream().filter(ComPortStatus::isConnected).findAny().isEmpty()) {
            return ESystemStatus.ERROR;
        }

        if (com.stream().filter(ComPortStatus::isEspa).findAny().isEmpty()) {
            return ESystemStatus.ERROR;
        }

        return status;
    }

    @GetMapping("/restart")
    public String restart(RedirectAttributes redirAttrs) {
        logger.info("Anwendung wird neu gestartet...");
        IOEspaApplication.restart();

        redirAttrs.addFlashAttribute("success", "Anwendung wird neu gestartet");
        return "redirect:/status";
    }

    private List<ComPortStatus> getComPortStatusList() {
        return espaControlService.getInputs().stream()
                .map(input -> {
                    PortListener portListener = input.getPortListener();
                    ComPortStatus comPortStatus = new ComPortStatus();
                    comPortStatus.setName(portListener.getName());
                    // An input counts as connected when it holds a non-null port object. The port
                    // listener supplies only the displayed name.
                    comPortStatus.setConnected(input.getPort() != null);
                    comPortStatus.setLastAlarm(statusInfoService.formatTimestamp(input.getLastAlarm()));
                    comPortStatus.setEspa(input.hasEspaHeartbeat());
                    return comPortStatus;
                })
                .collect(Collectors.toList());
    }
    
}
