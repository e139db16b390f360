/*
 * Overall system health with two states, OK and ERROR.
 */
package de.jaldavo.ioespa.rest.responses.status;

public enum ESystemStatus {
    OK, ERROR
}
