/*
 * Runnable that waits 30 seconds and then restarts CUPS through ExecuteCommandHelper, logging
 * before each step.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class QueueEmptyVerificationTask implements Runnable{

    public static final int TIMEOUT = 30;
    private final Logger logger = LoggerHelper.getLogger(this.getClass());
    private final ExecuteCommandHelper executeCommandHelper;

    @Override
    public void run() {
        logger.info("Delaying queue empty verification...");
        try {
            TimeUnit.SECONDS.sleep(TIMEOUT);
            logger.info("Restart CUPS to ensure everything works as expected");
            executeCommandHelper.restartCups();
        } catch (InterruptedException | IOException e) {
            // Both an interruption and a failed restart are rethrown unchecked, so the run ends
            // with an exception in whichever thread executes it.
            throw new RuntimeException(e);
        }
    }

    public QueueEmptyVerificationTask(final ExecuteCommandHelper executeCommandHelper) {
        this.executeCommandHelper = executeCommandHelper;
    }
}
