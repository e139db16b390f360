/*
 * Tests IOprint's web pages under the print profile after config/ is deleted, so the pages see a
 * device with no stored configuration. All tests share one Spring context and the files it writes,
 * so a saved configuration string or a changed password stays for the tests that run later. Each
 * test therefore reads current values rather than assuming fresh ones. ConfigurationService is a
 * spy, so single methods can be stubbed while the rest runs for real.
 */
package de.jaldavo.ioespa.rest.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.jaldavo.ioespa.Fe2;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.PropertyFileHelper;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Properties;

import net.lingala.zip4j.ZipFile;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

/**
 * IOprint's pages on a first start, with no configuration yet
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("print")
class IOPrintPagesTest {

	@Autowired
	private MockMvc mvc;
	/**
	 * Replaces the context's ConfigurationService with a spy of the real bean; by default, stubs
	 * set on it are reset after each test.
	 */
	@SpyBean
	private ConfigurationService configurationService;
	/**
	 * This is the same IOCredentials bean the controllers read, so changing it here changes what
	 * /logs and the pages see.
	 */
	@Autowired
	private IOCredentials credentials;

	@BeforeAll
	static void firstStart() {
		// Runs once before the tests and removes every file under config/ left by earlier runs,
		// including config/credentials.properties.
		FileSystemUtils.deleteRecursively(new File("config"));
	}

	@Test
	void pagesOpen() throws Exception {
		// Each of these pages must answer 200 without a configuration, while /mqtt needs a
		// complete one and redirects with an error flash.
		for (String page : new String[] { "/status", "/configString", "/files", "/set_up" }) {
			mvc.perform(get(page)).andExpect(status().isOk());
		}
		mvc.perform(get("/mqtt")).andExpect(redirectedUrl("/status")).andExpect(flash().attribute("error", "Noch nicht vollständig konfiguriert"));
	}

	@Test
	void configurationStringIsSaved() throws Exception {
		Fe2 fe2 = new Fe2("ioprint/pages");
		mvc.perform(post("/configString").param("numberSavedFiles", "5").param("cleaningInterval", "0").param("logLevelStr", "INFO")
						.param("content", fe2.configString("geheim")))
				.andExpect(redirectedUrl("/status")).andExpect(flash().attribute("success", Matchers.startsWith("Einstellungen erfolgreich gespeichert.")));

		MqttConfig saved = configurationService.loadConfigFromFile();
		assertEquals(fe2.config.getMqttBaseTopic(), saved.getMqttBaseTopic());
		assertEquals(fe2.config.getMqttPort1(), saved.getMqttPort1());
		assertEquals(fe2.config.getPrivateKey(), saved.getPrivateKey());
		// The app settings posted with the string are stored too, here numberSavedFiles 5.
		assertEquals(5L, configurationService.loadAppConfig().getNumberSavedFiles());
		// The zipPassword that Fe2 adds to the string ends up in the credentials file, not in the
		// MQTT configuration compared above.
		assertEquals("geheim", PropertyFileHelper.loadProperties(ConfigurationService.CREDENTIALS_FILE).orElseThrow().getProperty("zipPassword"));
	}

	@Test
	void wrongSettingsAndTextThatIsNoConfigurationAreRefused() throws Exception {
		// Read first because an earlier test may already have stored 5; the refused post must
		// leave whatever value is there.
		long numberSavedFiles = configurationService.loadAppConfig().getNumberSavedFiles();
		// 201 is one above the upper bound that the message names, 1 to 200.
		mvc.perform(post("/configString").param("numberSavedFiles", "201").param("cleaningInterval", "0").param("logLevelStr", "INFO"))
				.andExpect(redirectedUrl("/status")).andExpect(flash().attribute("error", Matchers.containsString("zwischen 1 und 200")));
		assertEquals(numberSavedFiles, configurationService.loadAppConfig().getNumberSavedFiles());

		// Compared by modification time: had the refused string been written, the time would
		// change; with no file, both reads give 0.
		long configSaved = ConfigurationService.PROPERTY_FILE.lastModified();
		mvc.perform(post("/configString").param("numberSavedFiles", "5").param("cleaningInterval", "0").param("logLevelStr", "INFO").param("content", "kein Base64!"))
				.andExpect(flash().attribute("error", Matchers.startsWith("Fehler beim Verarbeiten der Konfiguration")));
		assertEquals(configSaved, ConfigurationService.PROPERTY_FILE.lastModified());

		// A wrong Authorization sets the serial number error flash instead of resetting.
		mvc.perform(get("/reset").param("Authorization", "falsch")).andExpect(flash().attribute("isSerialNumberError", true));
		// a device whose MAC address cannot be read refuses every reset
		Mockito.doReturn(Optional.empty()).when(configurationService).getMacAdress();
		mvc.perform(get("/reset").param("Authorization", "")).andExpect(flash().attribute("isSerialNumberError", true));
	}

	@Test
	void logsAreZippedWithTheZipPassword() throws Exception {
		// Set on the shared bean and cleared in finally, so later tests see no zip password.
		credentials.setZipPassword("geheim");
		try {
			byte[] zip = mvc.perform(get("/logs")).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
			File file = File.createTempFile("logs", ".zip");
			Files.write(file.toPath(), zip);
			// Checks that the archive is encrypted and that it lists ioespa.log.
			try (ZipFile zipFile = new ZipFile(file, "geheim".toCharArray())) {
				assertTrue(zipFile.isEncrypted());
				assertTrue(zipFile.getFileHeaders().stream().anyMatch(header -> header.getFileName().equals("ioespa.log")));
			}
		} finally {
			credentials.setZipPassword(null);
		}
	}

	@Test
	void savedPdfsAreListedAndDownloaded() throws Exception {
		// The folder may not exist on a first start, so it is created before the file is written.
		Files.createDirectories(FileService.PDF_FOLDER.toPath());
		// Only the PDF header text is written; the download must return exactly that text.
		Files.writeString(new File(FileService.PDF_FOLDER, "alarm.pdf").toPath(), "%PDF-1.4");
		mvc.perform(get("/files")).andExpect(content().string(Matchers.containsString("/files/alarm.pdf")));
		mvc.perform(get("/files/alarm.pdf")).andExpect(content().string("%PDF-1.4"));
	}

	@Test
	void wizardRefusesAPasswordWithoutDigitAndStoresAGoodOne() throws Exception {
		// Before any change, the model flags the password as the default one.
		mvc.perform(get("/configString")).andExpect(model().attribute("defaultPassword", true));
		// Seven characters without a digit: the POST still redirects to the wizard, but
		// passHasDigit stays false and the credentials are not marked as changed.
		mvc.perform(post("/set_up/password").param("first", "Abcdefg").param("second", "Abcdefg")).andExpect(redirectedUrl("/set_up"));
		assertFalse(configurationService.loadAppSetupWizard().isPassHasDigit());
		assertFalse(credentials.isWasChanged());

		// With a digit, the password is stored in the credentials file with wasChanged true, which
		// turns defaultPassword off for the next page.
		mvc.perform(post("/set_up/password").param("first", "Abcdef1").param("second", "Abcdef1"));
		Properties stored = PropertyFileHelper.loadProperties(ConfigurationService.CREDENTIALS_FILE).orElseThrow();
		assertEquals("Abcdef1", stored.getProperty("password"));
		assertEquals("true", stored.getProperty("wasChanged"));
		mvc.perform(get("/configString")).andExpect(model().attribute("defaultPassword", false));
	}
}
