/*
 * Discovers serial ports with jSerialComm, builds one ESPAInput per chosen port from the current
 * EspaConfig and starts each on its own daemon thread. The heartbeat analyzer reads the resulting
 * list through getInputs; restart stops running inputs and rebuilds the list from a fresh port
 * scan and a fresh config read.
 */
package de.jaldavo.ioespa.services.ioespa;

import com.fazecast.jSerialComm.SerialPort;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.espa.ESPAInput;
import de.jaldavo.ioespa.espa.utils.AbstractPortInput;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.config.EspaConfigService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("espa")
public class EspaControlService {

    public static final String TTY_S_0 = "ttyS0";
    private final Logger logger = LoggerHelper.getLogger(this.getClass());

    /** Liste aller überwachten ESPA-Devices */
    private List<ESPAInput> inputs = new ArrayList<>();

    private final EspaConfigService espaConfigService;

    public EspaControlService(EspaConfigService espaConfigService) {
        this.espaConfigService = espaConfigService;
    }

    public void restart() {
        this.logger.trace("Espa-Eingänge werden neu gestartet");
        // Only running inputs are stopped; init then replaces the list, so the stopped inputs are
        // no longer returned by getInputs.
        this.inputs.stream().filter(AbstractPortInput::isRunning).forEach(AbstractPortInput::stopInput);
        this.init();
    }

    public void init() {
        EspaConfig espaConfig = this.espaConfigService.getEspaConfig();
        final SerialPort[] commPorts = SerialPort.getCommPorts();
        this.logger.trace("{} COM-Ports gefunden", commPorts.length);
        Arrays.stream(commPorts)
                .forEach(c -> {
                    this.logger.trace("{}, {}, {}, {}", c.getSystemPortName(), c.getPortDescription(), c.getDescriptivePortName(), c.getBaudRate());
                });

        // get only ttyS0 device
        this.inputs = Arrays.stream(commPorts)
                .filter(sp -> StringUtils.equals(sp.getSystemPortName(), TTY_S_0))
                .map(port -> {
                    ESPAInput espaInput = new ESPAInput(espaConfig);
                    espaInput.setComPort(port.getSystemPortName());
                    return espaInput;
                })
                .collect(Collectors.toList());

        // no ttyS0 device was found, use all other devices
        if(this.inputs.isEmpty()) {
            // Example: ports ttyUSB0 and ttyUSB1 with no ttyS0 give two inputs; ttyS0 plus ttyUSB0
            // give only the ttyS0 input; no ports at all give an empty list and no threads.
            this.inputs = Arrays.stream(commPorts)
                    .map(port -> {
                        ESPAInput espaInput = new ESPAInput(espaConfig);
                        espaInput.setComPort(port.getSystemPortName());
                        return espaInput;
                    })
                    .collect(Collectors.toList());
        }
        this.inputs.forEach(i -> {
            // Each startInput runs on its own thread so init returns without waiting on the ports,
            // and daemon threads do not keep the JVM alive at shutdown.
            Thread thread = new Thread(i::startInput);
            thread.setDaemon(true);
            thread.start();
        });
    }

    @PreDestroy
    public void stop() {
        // Calls stopInput on every input in the list, running or not.
        this.inputs.forEach(AbstractPortInput::stopInput);
    }

    public List<ESPAInput> getInputs() {
        // Returns the field itself, not a copy; init points the field at a new list, so a
        // reference taken earlier keeps the old inputs.
        return this.inputs;
    }
}
