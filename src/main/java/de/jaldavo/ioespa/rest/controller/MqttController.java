/*
 * Renders the MQTT status page with the main and fallback connection states, the device id and the
 * last MQTT error message. When no MQTT config is present, it redirects to /status with an error
 * instead.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.rest.responses.MqttResponse;
import de.jaldavo.ioespa.services.AppInfoService;
import de.jaldavo.ioespa.services.MqttService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class MqttController {

	private final MqttConfig config;
	private final MqttService mqttService;
	private final IOCredentials credentials;
	private final AppInfoService appInfoService;

	public MqttController(ConfigHolder configHolder, MqttService mqttService, IOCredentials credentials, AppInfoService appInfoService) {
		// Only the config reference returned at construction is kept. The null check below
		// therefore reflects the holder's state when this controller was created.
		this.config = configHolder.getMqttConfig();
		this.mqttService = mqttService;
		this.credentials = credentials;
		this.appInfoService = appInfoService;
	}

	@GetMapping("/mqtt")
	public String mqtt(Model model, RedirectAttributes redirAttrs) {
		if (config == null) {
			redirAttrs.addFlashAttribute("error", "Noch nicht vollständig konfiguriert");
			return "redirect:/status";
		}

		MqttResponse res = new MqttResponse();
		res.setConnected(mqttService.isConnected());
		res.setFallbackConnected(mqttService.isFallbackConnected());

		model.addAttribute("deviceId", config.getId());
		model.addAttribute("response", res);
		model.addAttribute("defaultPassword", !credentials.isWasChanged());
		model.addAttribute("appName", appInfoService.getAppName());

		String mqttErrorMsg = mqttService.getMqttErrorMsg();
		// hasError is true only for a non-blank message, so an empty or whitespace-only message
		// counts as no error. The raw text is still passed to the view either way.
		model.addAttribute("hasError", StringUtils.isNotBlank(mqttErrorMsg));
		model.addAttribute("mqttErrorMsg", mqttErrorMsg);

		return "mqtt";
	}

}
