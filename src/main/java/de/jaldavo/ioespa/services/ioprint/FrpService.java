/*
 * Schedules one delayed stop of the frp service on a single-thread scheduler. Each call to
 * rescheduleStopping cancels the pending stop and starts a new 60-minute countdown, so the stop
 * runs only after a full delay with no further reschedule. The scheduler is shut down when the
 * bean is destroyed, which drops any stop still pending.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Beendet den Fernwartungsdienst frp eine Zeit nach dem Start
 */
@Service
@Profile("print")
public class FrpService {

	public static final int STOP_DELAY_IN_M = 60;

	private final Logger logger = LoggerHelper.getLogger(getClass());
	private final ExecuteCommandHelper commandHelper;
	private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> stopping;

	public FrpService(ExecuteCommandHelper commandHelper) {
		this.commandHelper = commandHelper;
	}

	/**
	 * Plant das Beenden von frp in STOP_DELAY_IN_M Minuten, ein früher geplantes Beenden entfällt
	 */
	public synchronized void rescheduleStopping() {
		if (stopping != null) {
			// Passing false lets a stop that has already begun finish; only a stop that has not
			// started yet is dropped.
			stopping.cancel(false);
		}
		stopping = executorService.schedule(() -> commandHelper.stopService(ExecuteCommandHelper.FRP_SERVICE_NAME, false),
				STOP_DELAY_IN_M, TimeUnit.MINUTES);
		logger.info("{} wird in {} Minuten beendet", ExecuteCommandHelper.FRP_SERVICE_NAME, STOP_DELAY_IN_M);
	}

	@PreDestroy
	public void stop() {
		executorService.shutdownNow();
	}
}
