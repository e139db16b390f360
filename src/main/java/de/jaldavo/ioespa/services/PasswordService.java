/*
 * Changes the password both in the shared in-memory credentials and in the credentials file.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.helper.PropertyFileHelper;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import org.springframework.stereotype.Service;

@Service
public class PasswordService {

    private final IOCredentials credentials;

    public PasswordService(IOCredentials credentials) {
        this.credentials = credentials;
    }

    public void changePassword(String password) {
        credentials.setPassword(password);
        credentials.setWasChanged(true);

        // The file is read again so that other stored keys, such as the ZIP password, are kept; if
        // it cannot be read, the in-memory object is written instead.
        IOCredentials stored = PropertyFileHelper.loadProperties(ConfigurationService.CREDENTIALS_FILE).map(IOCredentials::new).orElse(credentials);
        stored.setPassword(password);
        stored.setWasChanged(true);
        PropertyFileHelper.storeInFile(stored, ConfigurationService.CREDENTIALS_FILE);
    }
}
