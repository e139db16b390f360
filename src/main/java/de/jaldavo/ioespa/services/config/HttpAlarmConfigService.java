/*
 * Reads config/http.properties anew on each call, so edits take effect without a restart; a
 * missing file or a missing host key yields a config with a null host.
 */
package de.jaldavo.ioespa.services.config;

import de.jaldavo.ioespa.data.config.HttpAlarmConfig;
import de.jaldavo.ioespa.helper.PropertyFileHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

import org.springframework.stereotype.Service;

/**
 * Liest den HTTP-Host von FE2 aus config/http.properties (Schlüssel "host"); ohne Datei gehen Alarme via MQTT
 */
@Service
public class HttpAlarmConfigService {

  public static final File HTTP_PROPERTY_FILE = new File("config/http.properties");

  public HttpAlarmConfig getHttpAlarmConfig() {
    return new HttpAlarmConfig(PropertyFileHelper.loadProperties(HTTP_PROPERTY_FILE)
        .map(properties -> properties.getProperty("host")).orElse(null));
  }

  @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
  public void resetToFactoryDefaults() {
    // Deleting a file that does not exist only returns false, which is ignored here, so a reset
    // with no file is not an error.
    HTTP_PROPERTY_FILE.delete();
  }
}
