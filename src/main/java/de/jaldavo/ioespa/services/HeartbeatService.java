/*
 * Single-method contract; implementations decide what scheduleHeartbeat sets up.
 */
package de.jaldavo.ioespa.services;

public interface HeartbeatService {
    void scheduleHeartbeat();
}
