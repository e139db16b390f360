/*
 * Holds two process-wide atomic counters, exposed through static getters that return the live
 * instances.
 */
package de.jaldavo.ioespa.services.ioespa;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Zähler der verschickten Alarme und HTTP-Lebenszeichen
 */
public final class AlarmCounter {

    private static final AtomicLong ALARM = new AtomicLong();
    private static final AtomicLong HEARTBEAT = new AtomicLong();

    private AlarmCounter() {
    }

    /**
     * Any change a caller makes through the returned instance is seen by every other caller.
     */
    public static AtomicLong getAlarm() {
        return ALARM;
    }

    public static AtomicLong getHeartbeat() {
        return HEARTBEAT;
    }
}
