/*
 * Web controller, active only under the print profile, that serves the status page and a restart
 * action. The status view gets the system status, the app name, whether the service restart has
 * finished, and a flag that is true while the password is unchanged. Restart schedules a context
 * restart and redirects back to /status with a flash message.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.services.ioprint.IOPrintStatusInfoService;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@Profile("print")
public class IOPrintStatusController {

	private final Logger logger = LoggerHelper.getLogger(getClass());

	private final IOPrintStatusInfoService statusInfoService;
	private final IOCredentials credentials;

	public IOPrintStatusController(IOPrintStatusInfoService statusInfoService, IOCredentials credentials) {
		this.statusInfoService = statusInfoService;
		this.credentials = credentials;
	}

	@GetMapping("/status")
	public String getSystemStatus(Model model) {
		model.addAttribute("response", statusInfoService.getSystemStatus());
		model.addAttribute("appName", EAppName.IOPrint);
		model.addAttribute("isRestartingServicesDone", ExecuteCommandHelper.isRestartingServicesDone());
		model.addAttribute("defaultPassword", !credentials.isWasChanged());

		return "status";
	}

	@GetMapping("/restart")
	public String restart(RedirectAttributes redirAttrs) {
		logger.info("Anwendung wird neu gestartet...");
		// This call returns at once: the close and the new start happen on a separate thread after
		// RESTART_DELAY_IN_MS, so the old context can still answer the redirected status page.
		IOEspaApplication.restart();

		redirAttrs.addFlashAttribute("success", "Anwendung wird neu gestartet");
		return "redirect:/status";
	}
}
