/*
 * Reads and writes .properties files as UTF-8. Loading yields empty when the path is not a regular
 * file or reading fails; storing creates the parent directories and writes whatever the config's
 * toProperties returns. I/O errors are logged, not thrown, so callers cannot tell a failed store
 * from a successful one.
 */
package de.jaldavo.ioespa.helper;

import de.jaldavo.ioespa.data.config.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;

public final class PropertyFileHelper {

	private static final Logger LOGGER = LoggerHelper.getLogger(PropertyFileHelper.class);

	private PropertyFileHelper() {
	}

	public static Optional<Properties> loadProperties(File file) {
		// A missing path and a directory are both treated as absent.
		if (!file.isFile()) {
			return Optional.empty();
		}
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			Properties properties = new Properties();
			properties.load(reader);
			return Optional.of(properties);
		} catch (IOException e) {
			LOGGER.error("Datei {} konnte nicht gelesen werden", file.getAbsolutePath(), e);
			return Optional.empty();
		}
	}

	public static void storeInFile(ConfigFile config, File file) {
		try {
			// getAbsoluteFile gives a non-null parent even for a bare name such as "x.properties".
			Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
			try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				// With a null comment, only the timestamp comment line is written above the
				// entries.
				config.toProperties().store(writer, null);
			}
		} catch (IOException e) {
			LOGGER.error("Datei {} konnte nicht gespeichert werden", file.getAbsolutePath(), e);
		}
	}
}
