/*
 * Runs the real program through main with the espa profile and a random port, then restarts it
 * through /restart. It checks that the old context, its MQTT connection and its executor threads
 * are gone while the new context is connected. It then resets the device through /reset, waits for
 * the next context and checks that this one starts without configuration while
 * config/credentials.properties is kept.
 */
package de.jaldavo.ioespa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

class IOEspaApplicationTest {

	@Test
	void restartEndsTheClosedContextsWorkAndResetStartsWithoutConfiguration() throws Exception {
		new Fe2("ioespa/test").install();
		IOEspaApplication.main(new String[] { "--spring.profiles.active=espa", "--server.port=0" });
		ConfigurableApplicationContext first = (ConfigurableApplicationContext) IOEspaApplication.getApplicationContext();
		MqttService firstMqtt = first.getBean(MqttService.class);
		assertTrue(firstMqtt.isConnected());
		// Baseline taken while only the first context runs; Fe2.restart gives the closed context 5
		// s, after which the count may not be higher.
		long threads = Fe2.serviceThreads();

		ConfigurableApplicationContext second = (ConfigurableApplicationContext) Fe2.restart("/restart");
		assertFalse(first.isActive());
		assertTrue(second.isActive() && second.getBean(MqttService.class).isConnected());
		assertFalse(firstMqtt.isConnected());
		assertTrue(Fe2.serviceThreads() <= threads, "the closed context's heartbeat, analyzer and MQTT threads still run");

		// The MAC address is the Authorization that /reset expects here.
		String mac = second.getBean(ConfigurationService.class).getMacAdress().orElse("");
		int port = ((ServletWebServerApplicationContext) second).getWebServer().getPort();
		// Redirects are followed, so the body is the page shown after the reset and not the
		// redirect itself.
		String reset = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
				.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/reset?Authorization=" + mac)).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(reset.contains("System erfolgreich zurückgesetzt"), reset);
		// Polls up to 300 times at 100 ms each for the reset to replace the context.
		for (int i = 0; i < 300 && IOEspaApplication.getApplicationContext() == second; i++) {
			Thread.sleep(100);
		}
		assertTrue(Fe2.get("/status").contains("Keine Konfiguration gefunden"));
		assertTrue(new File("config/credentials.properties").isFile());
		((ConfigurableApplicationContext) IOEspaApplication.getApplicationContext()).close();
	}
}
