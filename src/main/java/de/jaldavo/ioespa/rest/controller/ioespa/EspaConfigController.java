/*
 * Shows and saves the ESPA settings; the bean exists only under the espa profile. GET puts the
 * current config into the model twice: once wrapped in an EspaModel as response, and once as the
 * form-bound config. POST stores the submitted values and restarts the ESPA control service before
 * redirecting to /status.
 */
package de.jaldavo.ioespa.rest.controller.ioespa;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.rest.responses.espa.EspaModel;
import de.jaldavo.ioespa.services.config.EspaConfigService;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@Profile("espa")
public class EspaConfigController {

	private final EspaConfigService espaConfigService;
	private final EspaControlService espaControlService;
	private final IOCredentials credentials;

	public EspaConfigController(EspaConfigService espaConfigService, EspaControlService espaControlService, IOCredentials credentials) {
		this.espaConfigService = espaConfigService;
		this.espaControlService = espaControlService;
		this.credentials = credentials;
	}

	@GetMapping("/espa")
	public String getConfigPage(Model model, RedirectAttributes redirAttrs) {
		model.addAttribute("response", new EspaModel(espaConfigService.getEspaConfig()));
		model.addAttribute("config", espaConfigService.getEspaConfig());
		model.addAttribute("defaultPassword", !credentials.isWasChanged());

		return "espa";
	}

	@PostMapping("/espa")
	public String postConfig(@ModelAttribute EspaConfig espaConfig, RedirectAttributes redirAttrs) {
		espaConfigService.setEspaConfig(espaConfig);
		// Runs only after setEspaConfig has stored the submitted values.
		espaControlService.restart();

		redirAttrs.addFlashAttribute("success", "Espa-Config erfolgreich gespeichert");
		return "redirect:/status";
	}

}
