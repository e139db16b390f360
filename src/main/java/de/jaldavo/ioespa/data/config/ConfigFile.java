package de.jaldavo.ioespa.data.config;

import java.util.Properties;

/**
 * Einstellungen, die als .properties-Datei unter config/ gespeichert werden
 */
public interface ConfigFile {

	Properties toProperties();
}
