/*
 * Manages printers through ExecuteCommandHelper: it sets up a printer from a detected USB URL,
 * prints a PDF to every enabled printer, and maps the printer and job status text the helper
 * returns onto the EPrinterStatus, EPrinterError and EPrinterResponse enums. A printer is enabled
 * when its name is absent from a disabled list. That list is loaded lazily from
 * config/disabledPrinters on first use and rewritten whole after each change, but only while
 * supportMultiplePrinters is true. Printing a byte array goes through a temp file and then fans
 * out to one job per enabled printer in a parallel stream. Each job waits a fixed delay and then
 * asks for its status once. Printer status parsing splits the helper's answer on spaces and looks
 * for keywords in it.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.firemergency.ioprint.responses.EPrinterError;
import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;
import de.jaldavo.firemergency.ioprint.responses.EPrinterStatus;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.data.printing.JobInfo;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Created as a Spring bean only when the print profile is active; the suppression covers the
 * locale-less toLowerCase calls used in status parsing.
 */
@Component
@Profile("print")
@SuppressFBWarnings("DM_CONVERT_CASE")
public class PrinterService {

    /**
     * When false, the disabled list is neither read nor written, and every printer counts as
     * enabled.
     */
    @Value("${supportMultiplePrinters}")
    private boolean supportMultiplePrinters;

    /**
     * Name given to the printer that createPrinter registers and returns.
     */
    @Value("${printer.model}")
    private String name;

    @Value("${printer.driverPath}")
    private String driverPath;

    /**
     * Status keyword groups consulted by parseStatus; no keyword appears in two groups, so their
     * check order does not change the result, and a keyword found in none gives Unknown. Note that
     * "none" counts as queued.
     */
    private static final List<String> PRINTING = List.of(
            "job-incoming",
            "job-data-insufficient",
            "job-outgoing",
            "job-interpreting",
            "job-transforming",
            "job-printing"
    );

    private static final List<String> QUEUED = List.of(
            "job-queued",
            "job-queued-for-marker",
            "queued-in-device",
            "none"
    );

    private static final List<String> OFFLINE = List.of(
            "printer-stopped-partly",
            "printer-stopped",
            "service-off-line"
    );

    private static final List<String> CANCELED = List.of(
            "job-canceled-by-user",
            "job-canceled-by-operator",
            "job-canceled-at-device",
            "aborted-by-system"
    );

    private static final List<String> FAILED = List.of(
            "unsupported-compression",
            "compression-error",
            "unsupported-document-format",
            "document-format-error",
            "document-access-error",
            "submission-interrupted",
            "job-completed-with-warnings",
            "job-completed-with-errors"
    );

    private static final List<String> COMPLETED = List.of(
            "job-completed-successfully",
            "processing-to-stop-point"
    );

    private static final List<String> HAS_PROBLEM = List.of(
            "resources-are-not-ready"
    );

    /**
     * parsePrinterStatus reads the status words only when the answer splits into more than this
     * many tokens, which keeps indices 2 and 3 in range.
     */
    public static final int PRINTER_INFO_LINE_LENGTH = 4;
    private final Logger logger = LoggerHelper.getLogger(this.getClass());
    /**
     * Zero-based token indices of the two words joined into the status phrase, e.g. "printer p1 is
     * idle. enabled" gives "is idle.", which contains "idle" and so means Ready.
     */
    public static final int STATUS_SECOND_WORD_INDX = 3;
    public static final int STATUS_FIRST_WORD_INDX = 2;
    /**
     * Seconds a job may run, counted from its start time, before a "now printing" status is
     * reported as an error.
     */
    public static final int MAX_TIME_JOB_SHOULD_BE_IN_QUEUE = 45;
    /**
     * Seconds each per-printer print call sleeps between submitting a job and querying its status.
     */
    public static final int WAIT_JOB_SENDING_IN_SEC = 5;
    private final ExecuteCommandHelper commandHelper;
    private final PrinterRulesService printerRulesService;
    /**
     * Null means not loaded yet; loadFromFile always leaves it non-null. It holds trimmed names,
     * and the same name can be added more than once.
     */
    private List<String> disabledPrinters;
    private final ConfigurationService configurationService;

    public PrinterService(final ExecuteCommandHelper commandHelper, final PrinterRulesService printerRulesService,
            final ConfigurationService configurationService) {
        this.commandHelper = commandHelper;
        this.printerRulesService = printerRulesService;
        this.configurationService = configurationService;
    }

    /**
     * Returns empty with no side effects when no USB URL is found; otherwise it registers the
     * printer with the configured model name and driver, writes the printer rules and restarts
     * CUPS, in that order.
     */
    public Optional<String> createPrinter() {
        Optional<String> usbUrl = commandHelper.getPrinterUrl();
        if (usbUrl.isEmpty()) {
            return Optional.empty();
        }

        commandHelper.createPrinter(name, usbUrl.get(), driverPath);
        printerRulesService.createPrinterRules();
        restartCups();
        return Optional.of(name);
    }

    public void removePrinter(final String printerName) {
        commandHelper.removePrinter(printerName);
    }

    /**
     * Any exception from listing or removing is logged and not rethrown; printers removed before
     * the exception stay removed.
     */
    public void removeAllPrinters() {
        try {
            commandHelper.getPrintersList().forEach(this::removePrinter);
        } catch (Exception e) {
            logger.error("Can not get Printers List", e);
        }
    }

    /**
     * Returns the cached list object itself, not a copy, loading it first if needed; with multiple
     * printers unsupported, a fresh empty list means nothing is filtered out.
     */
    public List<String> getDisabledPrinters() {
        if (this.supportMultiplePrinters) {
            if (this.disabledPrinters == null) {
                loadFromFile();
            }
            return this.disabledPrinters;
        } else {
            // If multiple printers are not supported, disable filter
            return new ArrayList<>();
        }
    }

    /**
     * isConnected true adds the trimmed name to the disabled list, and false removes every
     * occurrence of it; in both cases the whole list is then written back to the file.
     */
    public void disablePrinter(String printerName, boolean isConnected) {
        if (!supportMultiplePrinters) {
            // If multiple printers are not supported, do not persist disabled printers
            return;
        }

        if (disabledPrinters == null) {
            loadFromFile();
        }
        if (isConnected) {
            disabledPrinters.add(printerName.trim());
        } else {
            disabledPrinters.removeAll(List.of(printerName.trim()));
        }

        saveToFile();
    }

    /**
     * Exact, case-sensitive match against the disabled list; the name is not trimmed here, unlike
     * in disablePrinter.
     */
    public boolean isEnable(final String name) {
        return !getDisabledPrinters().contains(name);
    }

    @SuppressFBWarnings("DM_DEFAULT_ENCODING")
    private void saveToFile() {
        try {
            Path printers = getDisabledPrintersFilePath(true);
            if (printers == null) {
                logger.warn("Cannot save DisabledPrinters, file not found.");
                return;
            }
            try (FileWriter writer = new FileWriter(printers.toString(), false)) {
                for (String s : disabledPrinters) {
                    writer.write(s);
                    writer.write("\n");
                }
            }
        } catch (IOException e) {
            logger.error("Cannot save DisabledPrinters", e);
        }
    }

    /**
     * The list is reset before reading, so a missing or unreadable file leaves an empty list
     * rather than null, and later calls do not try to reload it.
     */
    private void loadFromFile() {
        logger.trace("loadFromFile()");
        disabledPrinters = new ArrayList<>();
        try {
            Path printers = getDisabledPrintersFilePath(false);
            if (printers == null) {
                logger.warn("Cannot load DisabledPrinters, file not found.");
                return;
            }
            try (BufferedReader reader = Files.newBufferedReader(printers)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    disabledPrinters.add(line.trim());
                }
            }
        } catch (IOException e) {
            logger.error("Cannot load DisabledPrinters", e);
        }
    }

    /**
     * Resolves the relative path config/disabledPrinters against the working directory; returns
     * null when the file is absent and creation is not requested, or when creation fails.
     */
    private Path getDisabledPrintersFilePath(boolean createIfNotExist) throws IOException {
        var file = new File("config/disabledPrinters");
        try {
            if (Files.exists(file.toPath())) {
                return Paths.get(file.toURI());
            }
        } catch (Exception e) {
            logger.error("Error geting File {}", file.getAbsolutePath(), e);
        }
        if (createIfNotExist) {
            return createDisabledPrintersFile();
        }
        return null;
    }

    @Nullable
    private Path createDisabledPrintersFile() {
        var file = new File("config/disabledPrinters");
        var printers = file.toPath();
        if (!Files.exists(printers)) {
            try {
                Files.createFile(printers);
                logger.info("File {} created", printers);
                return printers;
            } catch (Exception ex) {
                logger.error("File {} could not be created", printers, ex);
                return null;
            }
        }
        return printers;
    }

    /**
     * Returns null on IO failure; print(File, int, List) treats that null as nothing to print.
     */
    protected File createTmp(final byte[] pdf)  {
        try {
            // createTempFile adds its own unique part to the prefix, so two calls with the same
            // PDF still get different files.
            File tmp = File.createTempFile("printing" + Arrays.hashCode(pdf), ".pdf");
            logger.info("TempFile created at path {}", tmp.getAbsolutePath());
            Files.write(tmp.toPath(), pdf);
            return tmp;
        } catch (IOException e) {
            logger.error("Error creating tmp file", e);
            return null;
        }
    }

    public boolean isRestartingServicesDone() {
        return ExecuteCommandHelper.isRestartingServicesDone();
    }

    public List<PrinterStatusResponse> getPrinterStatusList() {
        return getPrintersList().stream().map(this::readPrinterStatus).collect(Collectors.toList());
    }

    /**
     * The finally block deletes the temp file only after every per-printer job has returned its
     * status, whether printing succeeded or threw.
     */
    public Map<String, JobInfo> print(final byte[] pdf, final int copies) throws Exception {
        logger.trace("print byte[]'{}' hash, {} copies", Arrays.hashCode(pdf), copies);
        File tmp = createTmp(pdf);
        try {
            return print(tmp, copies);
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    /**
     * Throws when no printer is enabled, including when listing printers failed, because
     * getPrintersList turns errors into an empty list.
     */
    public Map<String, JobInfo> print(final File pdf, final int copies) throws Exception {
        logger.trace("print File '{}', {} copies", pdf != null ? pdf.getAbsolutePath() : "null", copies);
        List<String> enabledPrinters = getEnabledPrinters();
        if (enabledPrinters.isEmpty()) {
            logger.error("List enabled printers is Empty");
            throw new Exception("No printers");
        }

        return print(pdf, copies, enabledPrinters);
    }

    @Nullable
    private Map<String, JobInfo> print(final File pdf, final int copies, final List<String> enabledPrinters) {
        logger.trace("print File {} in {} enabledPrinters, {} copies", pdf != null ? pdf.getAbsolutePath() : "null", enabledPrinters.size(), copies);
        if (pdf == null) {
            logger.error("Tmp file is empty or not created. Nothing to print");
            return null;
        }

        try {
            return enabledPrinters.stream().parallel()
                    .collect(Collectors.toMap(c -> c, c -> print(pdf, copies, c)));
        } catch (Exception e) {
            logger.error("Error during printing!", e);
        }

        return null;
    }

    /**
     * A null file gives Failed with no job, and a rejected submission gives Failed. An IOException
     * in the submission step gives Unknown. Otherwise the result is the status read once after the
     * wait.
     */
    public JobInfo print(File file, int copies, String printerName) {
        logger.trace("print File {} in printer {}, {} copies", file != null ? file.getAbsolutePath() : "null", printerName, copies);
        try {
            if (file == null) {
                return new JobInfo(EPrinterResponse.Failed, Optional.empty());
            }
            Optional<String> jobName = commandHelper.print(copies, printerName, file, configurationService.loadAppConfig().isDuplexOn());
            if (jobName.isPresent()) {
                try {
                    TimeUnit.SECONDS.sleep(WAIT_JOB_SENDING_IN_SEC);
                } catch (InterruptedException e) {
                    // This unchecked exception is not caught below; inside the parallel stream it
                    // reaches print(File, int, List), which logs it and returns null.
                    throw new RuntimeException(e);
                }
                EPrinterResponse ePrinterResponse = askStatusJob(printerName, jobName.get());
                logger.info("For {} printer EPrinterResponse is {}", printerName, ePrinterResponse.name());
                return new JobInfo(ePrinterResponse, jobName);
            }
            logger.warn("For {} printer EPrinterResponse is Failed", printerName);
            return new JobInfo(EPrinterResponse.Failed, Optional.empty());
        } catch (IOException e) {
            logger.warn("For {} printer EPrinterResponse is Unknown", printerName, e);
            return new JobInfo(EPrinterResponse.Unknown, Optional.empty());
        }
    }

    /**
     * Errors are logged and mapped to an empty list, so callers cannot tell a failure from having
     * no printers.
     */
    private List<String> getPrintersList() {
        try {
            return commandHelper.getPrintersList();
        } catch (Exception e) {
            logger.error("Error getting list of printers ", e);
            return new ArrayList<>();
        }
    }

    private List<String> getEnabledPrinters() {
        return getPrintersList().stream().filter(this::isEnable).collect(Collectors.toList());
    }

    /**
     * An IOException from the status command yields Unknown for both status and error, still
     * carrying the current enabled flag.
     */
    private PrinterStatusResponse readPrinterStatus(String name) {
        try {
            String answer = commandHelper.getPrinterStatus(name);
            return parsePrinterStatus(name, answer);
        } catch (IOException e) {
            return new PrinterStatusResponse(name, EPrinterStatus.Unknown, EPrinterError.Unknown, isEnable(name));
        }
    }

    @NotNull
    public PrinterStatusResponse parsePrinterStatus(final String name, final String answer) {
        if (!StringUtils.hasLength(answer)) {
            return new PrinterStatusResponse(name, EPrinterStatus.Unknown, EPrinterError.Unknown, isEnable(name));
        }
        String[] printerInfo = answer.split(" ");

        if (printerInfo.length > PRINTER_INFO_LINE_LENGTH) {
            String answerStatus = (printerInfo[STATUS_FIRST_WORD_INDX] + " " + printerInfo[STATUS_SECOND_WORD_INDX]).toLowerCase();
            String lowerCaseAnswer = answer.toLowerCase();

            EPrinterStatus ePrinterStatus = EPrinterStatus.Unknown;
            EPrinterError ePrinterError = EPrinterError.Unknown;
            // This phrase is searched in the whole answer and returns at once, skipping every
            // other check.
            if (lowerCaseAnswer.contains("no suitable destination host found")) {
                ePrinterStatus = EPrinterStatus.Has_Error;
                ePrinterError = EPrinterError.Printer_error;
                return new PrinterStatusResponse(name, ePrinterStatus, ePrinterError, isEnable(name));
            }

            if (answerStatus.contains("idle")) {
                ePrinterStatus = EPrinterStatus.Ready;
            }
            if (answerStatus.contains("faulted")) {
                ePrinterStatus = EPrinterStatus.Has_Error;
            }

            if (answerStatus.contains("paper misfeed")) {
                ePrinterError = EPrinterError.No_Paper;
            }

            if (answerStatus.contains("rendering completed") || answerStatus.contains("low ink")) {
                ePrinterError = EPrinterError.Low_Toner;
            }

            // Has_Error only when parsePrintingError reports Other, meaning the job has run too
            // long; Unknown from it still means Printing.
            if (answerStatus.contains("now printing")) {
                ePrinterError = parsePrintingError(answer, name);
                ePrinterStatus = EPrinterError.Other.equals(ePrinterError) ? EPrinterStatus.Has_Error : EPrinterStatus.Printing;
            }

            // The offline checks come last, so they override any error set above; two of them
            // search the whole answer instead of only the status phrase.
            if (answerStatus.contains("offline") ||
                    answerStatus.contains("disabled") ||
                    lowerCaseAnswer.contains("waiting for printer to become available") ||
                    lowerCaseAnswer.contains("unable to locate printer")
            ) {
                ePrinterError = EPrinterError.Offline;
            }
            return new PrinterStatusResponse(name, ePrinterStatus, ePrinterError, isEnable(name));
        } else {
            return new PrinterStatusResponse(name, EPrinterStatus.Unknown, EPrinterError.Unknown, isEnable(name));
        }
    }

    /**
     * Takes the word after "now printing " as the job name; if no space follows that word, it
     * returns Unknown without a query. For example, a job that started 60 seconds ago gives 60 >
     * 45, which is Other.
     */
    private EPrinterError parsePrintingError(final String answer, final String printer) {
        logger.trace("parsePrintingError answer-'{}',printer-'{}'", answer, printer);
        int jobNameStart = answer.indexOf("now printing") + "now printing ".length();
        int jobNameEnd = answer.indexOf(" ", jobNameStart);
        if (jobNameEnd == -1) {
            return EPrinterError.Unknown;
        }
        String jobName = answer.substring(jobNameStart, jobNameEnd).trim();

        try {
            Optional<ZonedDateTime> jobStartingTime = commandHelper.getJobStartingTime(printer, jobName);
            if (jobStartingTime.isPresent() && ChronoUnit.SECONDS.between(jobStartingTime.get(), ZonedDateTime.now()) > MAX_TIME_JOB_SHOULD_BE_IN_QUEUE) {
                logger.info("Job {} printing > 20 sec. Unknown error", jobName);
                return EPrinterError.Other;
            }
        } catch (IOException e) {
            logger.warn("Error parsing job starting time", e);
        }
        return EPrinterError.Unknown;
    }

    /**
     * Both a missing status and an IOException map to Unknown; otherwise parseStatus classifies
     * the keyword.
     */
    public EPrinterResponse askStatusJob(String name, String jobName) {
        try {
            Optional<String> statusJob = commandHelper.askJobStatus(name, jobName);
            if (statusJob.isEmpty()) {
                logger.info("Job with ID {} for printer {} has status  EPrinterResponse.Unknown", jobName, name);
                return EPrinterResponse.Unknown;
            }
            EPrinterResponse ePrinterResponse = parseStatus(statusJob.get());
            logger.info("Job with ID {} for printer {} has status  EPrinterResponse.{}", jobName, name, ePrinterResponse.name());
            return ePrinterResponse;
        } catch (IOException e) {
            logger.error("For {} printer EPrinterResponse is Unknown. askStatusJob command has error ", name, e);
            return EPrinterResponse.Unknown;
        }
    }

    /**
     * For example, " Job-Printing " is trimmed and lower-cased to "job-printing", which gives
     * Printing.
     */
    private EPrinterResponse parseStatus(final String status) {
        String parsedStatus = status.trim().toLowerCase();
        if (PRINTING.contains(parsedStatus)) {
            return EPrinterResponse.Printing;
        }
        if (QUEUED.contains(parsedStatus)) {
            return EPrinterResponse.In_Queue;
        }
        if (OFFLINE.contains(parsedStatus)) {
            return EPrinterResponse.Offline;
        }
        if (CANCELED.contains(parsedStatus)) {
            return EPrinterResponse.Canceled;
        }
        if (FAILED.contains(parsedStatus)) {
            return EPrinterResponse.Failed;
        }
        if (COMPLETED.contains(parsedStatus)) {
            return EPrinterResponse.Completed;
        }
        if (HAS_PROBLEM.contains(parsedStatus)) {
            return EPrinterResponse.Has_Problem;
        }
        return EPrinterResponse.Unknown;
    }

    /**
     * Returns the seconds elapsed since the job started, or -1 when the start time is unknown or
     * reading it fails; e.g. a start at 10:00:00 checked at 10:01:30 gives 90.
     */
    public long checkJobTime(final String printerName, final String jobName) {
        try {
            Optional<ZonedDateTime> jobStartingTime = commandHelper.getJobStartingTime(printerName, jobName);
            return jobStartingTime.map(zonedDateTime -> ChronoUnit.SECONDS.between(zonedDateTime, ZonedDateTime.now())).orElse(-1L);
        } catch (Exception e) {
            logger.warn("Parse date error ", e);
            return -1;
        }
    }

    public void cancelAllJobs() {
        try {
            commandHelper.cancelAllJobs();
        } catch (IOException e) {
            logger.warn("cancelAllJobs error ", e);
        }
    }

    public void restartCups()  {
        try {
            commandHelper.restartCups();
        } catch (IOException e) {
            logger.error("Can not restart cups", e);
        }
    }

    /**
     * Returns the helper's result for that printer, or false on IOException.
     */
    public boolean clearAllJobs(final String printerName) {
        try {
            return commandHelper.cancelAllJobs(printerName);
        } catch (IOException e) {
            logger.warn("cancelAllJobs error ", e);
            return false;
        }
    }

    /**
     * Blank output is shown as "---"; on IOException, the exception message is returned as text in
     * place of the job list.
     */
    public String getRunningJobs() {
        try {
            String runningJobs = commandHelper.getRunningJobsAsPlainText();
            if (!StringUtils.hasText(runningJobs)) {
                return "---";
            }

            return runningJobs;
        } catch (IOException e) {
            return e.getLocalizedMessage();
        }
    }
}
