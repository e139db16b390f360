/*
 * Serves the IOprint set-up wizard under /set_up. The GET renders the current progress together
 * with empty form objects, and every POST but finish hands one step to WizardService and redirects
 * back to that GET, so the page is rebuilt from the service's state after each change. Once the
 * service reports set-up as finished, the GET sends the browser to /status instead.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.EWizardStep;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.rest.requests.PasswordChangeRequest;
import de.jaldavo.ioespa.rest.requests.StringConfigRequest;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.services.ioprint.WizardService;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Einrichtungsassistent: zeigt den Fortschritt und führt die Schritte von WizardService aus
 */
@Controller
@Profile("print")
@RequestMapping("/set_up")
public class WizardController {

	private static final String REDIRECT_SET_UP = "redirect:/set_up";

	private final WizardService wizardService;
	private final IOCredentials credentials;

	public WizardController(WizardService wizardService, IOCredentials credentials) {
		this.wizardService = wizardService;
		this.credentials = credentials;
	}

	@GetMapping
	public String getSetUpPage(Model model) {
		if (wizardService.isSetUpFinished()) {
			return "redirect:/status";
		}
		model.addAttribute("wizard", wizardService.setupProgress());
		model.addAttribute("config", new StringConfigRequest());
		model.addAttribute("password", new PasswordChangeRequest());
		model.addAttribute("appName", EAppName.IOPrint);
		// Negated, so the flag is true while IOCredentials reports the password as unchanged.
		model.addAttribute("defaultPassword", !credentials.isWasChanged());
		return "set_up";
	}

	@PostMapping("/step")
	public String step(@RequestParam EWizardStep step) {
		wizardService.updateStep(step);
		return REDIRECT_SET_UP;
	}

	@PostMapping("/localTest")
	public String localTest() {
		wizardService.localTestChecked();
		return REDIRECT_SET_UP;
	}

	@PostMapping("/config")
	public String config(@ModelAttribute StringConfigRequest config) {
		wizardService.postConfig(config);
		return REDIRECT_SET_UP;
	}

	@PostMapping("/restart")
	public String restart() {
		// The step is set before the restart because IOEspaApplication.restart only starts a
		// thread that waits RESTART_DELAY_IN_MS before closing the context, so this request still
		// gets its redirect answered by the old context.
		wizardService.updateStep(EWizardStep.MQTT_CHECK);
		IOEspaApplication.restart();
		return REDIRECT_SET_UP;
	}

	@PostMapping("/fe2Test")
	public String fe2Test() {
		wizardService.fe2TestChecked();
		return REDIRECT_SET_UP;
	}

	@PostMapping("/password")
	public String password(@ModelAttribute PasswordChangeRequest password) {
		wizardService.changePassword(password);
		return REDIRECT_SET_UP;
	}

	@PostMapping("/finish")
	public String finish() {
		// Unlike the other steps, this one leaves the wizard and goes to /status.
		wizardService.finish();
		return "redirect:/status";
	}
}
