/*
 * Three possible outcomes of a setup-wizard response: Unknown, Ok or Fail.
 */
package de.jaldavo.ioespa.data.config;

public enum EWizardResponseStatus {
	Unknown, Ok, Fail
}
