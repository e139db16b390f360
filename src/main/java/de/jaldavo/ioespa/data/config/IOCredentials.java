/*
 * Login credentials kept in a properties file: a password, a flag telling whether it was changed
 * from the default, and an optional ZIP password. One constructor starts from a default password
 * and the other reads stored properties; toProperties writes them back.
 */
package de.jaldavo.ioespa.data.config;

import java.util.Properties;

public class IOCredentials implements ConfigFile {

	private String password;
	private boolean wasChanged;
	private String zipPassword;

	public IOCredentials(String defaultPassword) {
		this.password = defaultPassword;
	}

	public IOCredentials(Properties properties) {
		this.password = properties.getProperty("password");
		// A missing wasChanged key counts as false, so such a file is treated as still holding the
		// default password.
		this.wasChanged = Boolean.parseBoolean(properties.getProperty("wasChanged", "false"));
		this.zipPassword = properties.getProperty("zipPassword");
	}

	@Override
	public Properties toProperties() {
		Properties props = new Properties();
		props.setProperty("password", password);
		props.setProperty("wasChanged", String.valueOf(wasChanged));
		// Properties cannot hold null values, so the key is left out when no ZIP password is set.
		if (zipPassword != null) {
			props.setProperty("zipPassword", zipPassword);
		}
		return props;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isWasChanged() {
		return wasChanged;
	}

	public void setWasChanged(boolean wasChanged) {
		this.wasChanged = wasChanged;
	}

	public String getZipPassword() {
		return zipPassword;
	}

	public void setZipPassword(String zipPassword) {
		this.zipPassword = zipPassword;
	}
}
