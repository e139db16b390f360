/*
 * Stand-in for the device's MQTT status LED, which is hardware that is not here:
 * it keeps the state and logs each change.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.helper.LoggerHelper;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class LedService {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private boolean mqttLed;

    public void setMqttLed(boolean on) {
        this.mqttLed = on;
        logger.info("MQTT-LED {}", mqttLed ? "an" : "aus");
    }
}
