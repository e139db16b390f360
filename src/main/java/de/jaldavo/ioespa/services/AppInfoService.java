/*
 * Checks the active Spring profiles on every call rather than caching the answer, and returns
 * IOPrint when the print profile is active, the same profile that gates the IOPrint controllers.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.rest.responses.status.EAppName;

import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Service;

/**
 * Liefert, welches Programm läuft: IOprint mit dem Profil "print", sonst IOespa
 */
@Service
public class AppInfoService {

    private final Environment environment;

    public AppInfoService(Environment environment) {
        this.environment = environment;
    }

    public EAppName getAppName() {
        return environment.acceptsProfiles(Profiles.of("print")) ? EAppName.IOPrint : EAppName.IOEspa;
    }
}
