/*
 * Drives the ESPA pages through MockMvc. Saving serial settings writes config/espa.properties,
 * after which the form shows those values selected. A configuration string that cannot be read is
 * reported on /status.
 */
package de.jaldavo.ioespa.rest.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import de.jaldavo.ioespa.helper.PropertyFileHelper;

import java.io.File;
import java.util.Properties;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("espa")
class IOEspaPagesTest {

	@Autowired
	private MockMvc mvc;

	@Test
	void serialSettingsAreShownAndSaved() throws Exception {
		mvc.perform(post("/espa").param("baudRate", "4800").param("databits", "7").param("stopbits", "2").param("parity", "1")
						.param("charset", "ISO-8859-1").param("dtr", "true"))
				.andExpect(redirectedUrl("/status")).andExpect(flash().attribute("success", "Espa-Config erfolgreich gespeichert"));

		// The file holds the posted values unchanged, so stopbits stays the number that the form
		// sent.
		Properties saved = PropertyFileHelper.loadProperties(new File("config/espa.properties")).orElseThrow();
		assertEquals("4800", saved.getProperty("baudRate"));
		assertEquals("2", saved.getProperty("stopbits"));
		assertEquals("ISO-8859-1", saved.getProperty("charset"));
		assertEquals("true", saved.getProperty("dtr"));
		// The stop bits option with value 2 is labelled 1.5, so the form posts jSerialComm's
		// constant rather than the count, matching EspaConfig's int field.
		mvc.perform(get("/espa")).andExpect(content().string(Matchers.allOf(
				Matchers.containsString("<option value=\"4800\" selected=\"selected\">"),
				Matchers.containsString("<option value=\"2\" selected=\"selected\">1.5</option>"))));
	}

	@Test
	void statusShowsWhyAConfigurationWasRefused() throws Exception {
		// MockMvc keeps no flash between requests, so the refused POST's flash map is passed into
		// the following GET by hand, the way the redirect would carry it in a browser.
		MvcResult refused = mvc.perform(post("/configString").param("content", "kein Base64!")).andReturn();
		mvc.perform(get("/status").flashAttrs(refused.getFlashMap()))
				.andExpect(content().string(Matchers.containsString("Fehler beim Verarbeiten der Konfiguration")));
	}
}
