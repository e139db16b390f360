package de.jaldavo.ioespa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

class IOEspaApplicationTest {

	@Test
	void startsWithoutConfigurationAndRestarts() throws Exception {
		FileSystemUtils.deleteRecursively(new File("config"));
		IOEspaApplication.main(new String[] { "--spring.profiles.active=espa", "--server.port=0" });
		ConfigurableApplicationContext first = (ConfigurableApplicationContext) IOEspaApplication.getApplicationContext();
		assertTrue(Fe2.get("/status").contains("Keine Konfiguration gefunden"));
		assertTrue(new File("config/credentials.properties").isFile());

		Fe2.get("/restart");
		for (int i = 0; i < 300 && IOEspaApplication.getApplicationContext() == first; i++) {
			Thread.sleep(100);
		}
		ApplicationContext second = IOEspaApplication.getApplicationContext();
		assertFalse(first.isActive());
		assertTrue(((ConfigurableApplicationContext) second).isActive());
		assertTrue(Fe2.get("/status").contains("IOEspa Status"));
		((ConfigurableApplicationContext) second).close();
	}
}
