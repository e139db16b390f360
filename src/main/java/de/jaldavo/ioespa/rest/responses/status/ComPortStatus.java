/*
 * Mutable per-port record of a name, an espa flag, a connected flag and a last-alarm text, filled
 * through plain setters and read back unchanged through the getters.
 */
package de.jaldavo.ioespa.rest.responses.status;

public class ComPortStatus {

    private String name;
    private boolean espa;
    private boolean connected;
    private String lastAlarm;

    /**
     * Sets nothing, so name and lastAlarm start null and both flags start false.
     */
    public ComPortStatus() {
    }

    public String getName() {
        return this.name;
    }

    public boolean isEspa() {
        return this.espa;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getLastAlarm() {
        return this.lastAlarm;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setEspa(final boolean espa) {
        this.espa = espa;
    }

    public void setConnected(final boolean connected) {
        this.connected = connected;
    }

    public void setLastAlarm(final String lastAlarm) {
        this.lastAlarm = lastAlarm;
    }
}
