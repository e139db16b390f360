/*
 * The two program variants; AppInfoService picks IOPrint under the print profile.
 */
package de.jaldavo.ioespa.rest.responses.status;

public enum EAppName {
    IOEspa, IOPrint
}
