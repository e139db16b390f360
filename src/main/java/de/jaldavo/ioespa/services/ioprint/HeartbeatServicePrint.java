/*
 * Periodically publishes a heartbeat over MQTT carrying the uptime from TimeService and the status
 * of enabled printers, serialised to JSON by Jackson. Nothing runs until scheduleHeartbeat is
 * called. It then fires on one background thread a minute later and every ten minutes after that,
 * until stop shuts the pool down when the bean is destroyed.
 */
package de.jaldavo.ioespa.services.ioprint;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.firemergency.ioprint.responses.IOPrintMqttHeartbeat;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.HeartbeatService;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.TimeService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("print")
public class HeartbeatServicePrint implements HeartbeatService {
	
	public static final int HEARTBEAT_INIT_DELAY_IN_M = 1;
	public static final int HEARTBEAT_SCHEDULE_IN_M = 10;

	private final Logger logger = LoggerHelper.getLogger(getClass());

	private final ObjectMapper objectMapper = new ObjectMapper();

	private final PrinterService printerService;
	private final TimeService timeService;
	private final MqttService mqttService;

	/**
	 * Single-thread pool created in the constructor, used only for the heartbeat task.
	 */
	private final ScheduledExecutorService executorService;

	public HeartbeatServicePrint(PrinterService printerService, TimeService timeService, MqttService mqttService) {

		this.printerService = printerService;
		this.timeService = timeService;
		this.mqttService = mqttService;

		this.executorService = Executors.newScheduledThreadPool(1);
	}

	@Override
	public void scheduleHeartbeat() {
		// Each call schedules another independent task, so two calls double the heartbeats; on the
		// single thread an overrunning run delays the next one but never overlaps it.
		executorService.scheduleAtFixedRate(this::sendHeartbeat, HEARTBEAT_INIT_DELAY_IN_M, HEARTBEAT_SCHEDULE_IN_M, TimeUnit.MINUTES);
	}

	@PreDestroy
	public void stop() {
		// shutdownNow interrupts a heartbeat in progress and drops the pending runs.
		executorService.shutdownNow();
	}

	@SuppressFBWarnings("REC_CATCH_EXCEPTION")
	private void sendHeartbeat() {
		logger.trace("Sende Heartbeat...");
		// Everything is caught because a fixed-rate task that throws is never run again; logging
		// the error keeps later heartbeats going.
		try {
			// discard disabled printers
			List<PrinterStatusResponse> printers = printerService.getPrinterStatusList()
					.stream().filter(PrinterStatusResponse::getEnable).collect(Collectors.toList());

			IOPrintMqttHeartbeat heartbeat = new IOPrintMqttHeartbeat(timeService.calculateUptime());
			heartbeat.setPrinters(printers);

			String json = objectMapper.writeValueAsString(heartbeat);
			logger.debug("Heartbeat generated {}", json);
			mqttService.handleHeartbeat(json);
		} catch (Exception e) {
			logger.error("Hearbeat konnte nicht via MQTT verschickt werden", e);
		}
	}
}
