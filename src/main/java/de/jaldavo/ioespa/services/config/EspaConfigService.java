/*
 * Holds the ESPA configuration in memory. It is loaded once at construction from
 * config/espa.properties, and when that file is missing a default EspaConfig is created and
 * written. Setting a new config replaces the in-memory object and rewrites the file, and the
 * getter returns that same instance.
 */
package de.jaldavo.ioespa.services.config;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.PropertyFileHelper;

import java.io.File;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EspaConfigService {

  private final Logger logger = LoggerHelper.getLogger(getClass());
  private final File propertyFile = new File("config/espa.properties");

  private EspaConfig espaConfig;

  /**
   * The file is read, or created, during bean construction, before any other method can run.
   */
  public EspaConfigService() {
    loadConfigFromProperties();
  }

  private void loadConfigFromProperties() {
    Optional<Properties> opt = PropertyFileHelper.loadProperties(propertyFile);
    if (opt.isPresent()) {
      espaConfig = EspaConfig.fromProperties(opt.get());
      return;
    }
    logger.warn("Config konnte auch nicht aus Datei geladen werden, erstelle Standardkonfiguration");
    espaConfig = new EspaConfig();
    PropertyFileHelper.storeInFile(espaConfig, propertyFile);
  }

  /**
   * The field is replaced before the file is written. It is not rolled back if storing fails.
   */
  public void setEspaConfig(EspaConfig espaConfig) {
    this.espaConfig = espaConfig;
    PropertyFileHelper.storeInFile(espaConfig, propertyFile);
  }

  public EspaConfig getEspaConfig() {
    return espaConfig;
  }


}
