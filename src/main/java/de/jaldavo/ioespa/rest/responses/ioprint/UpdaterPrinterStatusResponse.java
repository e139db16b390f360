/*
 * Print-profile component that refreshes job states for FE2. shouldBeUpdated reports whether any
 * job still has a job name and a non-final state. updateJobStatus then asks PrinterService for the
 * current state of every named job, keeps the stored state for unnamed ones, and wraps the result
 * in a new response.
 */
package de.jaldavo.ioespa.rest.responses.ioprint;

import de.jaldavo.firemergency.ioprint.responses.EIOPrintResponseStatus;
import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;
import de.jaldavo.firemergency.ioprint.responses.IOPrintResponse;
import de.jaldavo.ioespa.data.printing.JobInfo;
import de.jaldavo.ioespa.services.ioprint.PrinterService;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Fragt den Status noch offener Druckaufträge erneut ab und baut daraus eine neue Antwort an FE2
 */
@Component
@Profile("print")
public class UpdaterPrinterStatusResponse {

    private static final Set<EPrinterResponse> FINAL_STATES = EnumSet.of(EPrinterResponse.Completed, EPrinterResponse.Canceled, EPrinterResponse.Failed);

    private final PrinterService printerService;

    public UpdaterPrinterStatusResponse(PrinterService printerService) {
        this.printerService = printerService;
    }

    public boolean shouldBeUpdated(Map<String, JobInfo> jobs) {
        // A job without a name is never polled, even when its state is not final; one named job in
        // a state other than Completed, Canceled or Failed is enough to return true.
        return jobs.values().stream().anyMatch(job -> job.getJobName().isPresent() && !FINAL_STATES.contains(job.getEPrinterResponse()));
    }

    public IOPrintResponse updateJobStatus(String id, Map<String, JobInfo> jobs, boolean saved) {
        Map<String, EPrinterResponse> printersResponse = new HashMap<>();
        jobs.forEach((printer, job) -> printersResponse.put(printer,
                job.getJobName().map(jobName -> printerService.askStatusJob(printer, jobName)).orElse(job.getEPrinterResponse())));

        IOPrintResponse response = new IOPrintResponse();
        response.setId(id);
        // The overall status is always SUCCESSFUL here; each printer's outcome is in
        // printersResponse.
        response.setStatus(EIOPrintResponseStatus.SUCCESSFUL);
        response.setSaved(saved);
        response.setPrintersResponse(printersResponse);
        return response;
    }
}
