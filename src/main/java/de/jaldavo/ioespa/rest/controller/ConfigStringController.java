/*
 * Serves the configuration page of the web UI, handles its form, and performs a factory reset. GET
 * fills a StringConfigRequest from the stored AppConfig and renders the config view. POST saves
 * the app settings (IOPrint only). If a Base64 configuration string was pasted, POST also decodes
 * it and writes the MQTT config and zip password. Every POST outcome and any refused reset end in
 * a redirect to /status with a flash message, so results show on the status page rather than in
 * the form.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.AppConfig;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.helper.Base64ConfigHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.requests.StringConfigRequest;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.services.AppInfoService;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class ConfigStringController {

	/**
	 * Inclusive bounds for the number of saved files accepted from the form: 0 and 201 are
	 * rejected, while 1 and 200 pass.
	 */
	public static final int MIN_SAVED_FILES = 1;
	public static final int MAX_SAVED_FILES = 200;

	
	private final HttpAlarmConfigService httpAlarmConfigService;
	private final ConfigurationService configurationService;
	private final IOCredentials credentials;
	private final AppInfoService appInfoService;
	private final MqttService mqttService;
	private final FileService fileService;
	
	private final Logger logger = LoggerHelper.getLogger(getClass());

	public ConfigStringController(HttpAlarmConfigService httpAlarmConfigService, ConfigurationService configurationService, IOCredentials credentials, AppInfoService appInfoService, MqttService mqttService, FileService fileService) {
		this.httpAlarmConfigService = httpAlarmConfigService;
		this.configurationService = configurationService;
		this.credentials = credentials;
		this.appInfoService = appInfoService;
		this.mqttService = mqttService;
		this.fileService = fileService;
	}

	/**
	 * Pre-fills the form with the values currently stored. The content field is not filled in
	 * here, so saving without pasting a string leaves the MQTT setup untouched.
	 */
	@GetMapping("/configString")
	public String getConfigPage(Model model, RedirectAttributes redirAttrs) {
		StringConfigRequest stringConfigRequest = new StringConfigRequest();
		AppConfig appConfig = configurationService.loadAppConfig();
		stringConfigRequest.setCleaningInterval(appConfig.getCleaningInterval());
		stringConfigRequest.setNumberSavedFiles(appConfig.getNumberSavedFiles());
		stringConfigRequest.setLogLevelStr(appConfig.getLogLevelStr());
		stringConfigRequest.setDuplexOn(appConfig.isDuplexOn());
		
		model.addAttribute("config", stringConfigRequest);
		model.addAttribute("defaultPassword", !credentials.isWasChanged());
		model.addAttribute("appName", appInfoService.getAppName());
		
		return "config";
	}

	@PostMapping("/configString")
	public String postConfig(@ModelAttribute StringConfigRequest config, RedirectAttributes redirAttrs) {
		
		// Only the IOPrint variant validates and saves the app settings. Other variants go
		// straight to the content check, so their numeric fields are ignored.
		if (appInfoService.getAppName() == EAppName.IOPrint) {
			if(config.getNumberSavedFiles() < MIN_SAVED_FILES || config.getNumberSavedFiles() > MAX_SAVED_FILES) {
				logger.info("Die Anzahl der gespeicherten Dateien beträgt {}, sollte jedoch zwischen {} und {} liegen", config.getNumberSavedFiles(), MIN_SAVED_FILES, MAX_SAVED_FILES);
				redirAttrs.addFlashAttribute("error", String.format("Ungültiger Wert. Die Anzahl der gespeicherten Dateien muss zwischen %d und %d liegen", MIN_SAVED_FILES, MAX_SAVED_FILES));
				return "redirect:/status";
			}
			
			// The new limit is stored before old files are pruned, so deleteOldFile runs with the
			// limit now in effect. A rejected count has already returned above and changes
			// nothing.
			configurationService.updateAppConfig(config.getNumberSavedFiles(), config.getCleaningInterval(), config.getLogLevelStr(), config.isDuplexOn());
			fileService.deleteOldFile(config.getNumberSavedFiles());
		}
		
		// if content is empty, no need to update mqtt config
		if (StringUtils.isBlank(config.getContent())) {
			redirAttrs.addFlashAttribute("success", "Einstellungen erfolgreich gespeichert");
			return "redirect:/status";
		}

		// Any exception thrown while decoding becomes an error flash message carrying the
		// exception text. At that point nothing has been unsubscribed or written, so a bad string
		// leaves the previous MQTT setup in place.
		Base64ConfigHelper configHelper;
		try {
			configHelper = new Base64ConfigHelper(config.getContent());
		} catch (Exception e) {
			logger.info("Fehler beim Verarbeiten der Konfiguration", e);
			redirAttrs.addFlashAttribute("error", "Fehler beim Verarbeiten der Konfiguration: " + e.getMessage());
			return "redirect:/status";
		}

		// The current subscription is dropped before the new MQTT config and zip password are
		// written. No reconnect happens here, which is why the message asks for a restart.
		mqttService.unsubscribe();
		configurationService.saveConfigToFile(configHelper.getMqttConfig());
		configurationService.saveZipPassword(configHelper.getZipPassword());

		logger.info("Einstellungen wurden aktualisiert");
		redirAttrs.addFlashAttribute("success",
				"Einstellungen erfolgreich gespeichert. Das Programm muss neu gestartet werden um alle Änderungen zu übernehmen");

		return "redirect:/status";
	}

	/**
	 * Requires the Authorization query parameter. The comparison ignores letter case, and a device
	 * without a MAC address always refuses the reset.
	 */
	@GetMapping("/reset")
	public String resetToFactoryDefaults(RedirectAttributes redirAttrs, @RequestParam("Authorization") String authorization) {
		// the device's MAC address serves as authorization for the reset
		Optional<String> macAddress = configurationService.getMacAdress();
		if (macAddress.isEmpty() || !macAddress.get().equalsIgnoreCase(authorization)) {
			redirAttrs.addFlashAttribute("isSerialNumberError", true);
			return "redirect:/status";
		}

		// MQTT is unsubscribed first, then both config stores are reset, then the restart is
		// triggered. Afterwards IOPrint is sent to the setup page and other variants to status.
		mqttService.unsubscribe();
		configurationService.resetToFactoryDefaults();
		httpAlarmConfigService.resetToFactoryDefaults();

		IOEspaApplication.restart();

		redirAttrs.addFlashAttribute("success", "System erfolgreich zurückgesetzt");
		return appInfoService.getAppName() == EAppName.IOPrint ? "redirect:/set_up" : "redirect:/status";
	}

}
