/*
 * Reports the application version from the version property, plus the Spring and Java runtime
 * versions; SpringVersion.getVersion may return null when the version cannot be determined.
 */
package de.jaldavo.ioespa.services;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.SpringVersion;
import org.springframework.stereotype.Service;

@Service
public class VersionService {

    @Value("${version}")
    private String version;

    public String getCurrentVersion() {
        return version;
    }

    public String getSpringVersion() {
        return SpringVersion.getVersion();
    }

    public String getJavaVersion() {
        return System.getProperty("java.version");
    }
}
