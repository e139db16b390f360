/*
 * Runs Linux shell commands through /bin/sh for CUPS printing, service control, udev and system
 * information, and turns their text output into job ids, alert text, printer lists, URIs and job
 * start times. Every command passes through the private execUbuntuCommand. When asked to wait, it
 * first waits while the static blockForRestartingServices flag is set. Restart and start/stop
 * methods raise that flag around their own command, clear it in finally, and run their own command
 * with waiting off. Caller-supplied values are single-quoted by shellQuote before being formatted
 * into the command templates. Each print queues a QueueEmptyVerificationTask on a single-thread
 * executor after cancelling the previous one, and job start times are cut from the last words of
 * lpstat output and tried against an ordered list of formatters.
 */
package de.jaldavo.ioespa.helper;

import de.jaldavo.ioespa.services.ioprint.QueueEmptyVerificationTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
@SuppressFBWarnings({ "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", "DM_CONVERT_CASE" })
public class ExecuteCommandHelper {
	
	// Static logger used by the static parseDate, which cannot reach the instance logger.
	private static final Logger LOGGER = LoggerHelper.getLogger(ExecuteCommandHelper.class);

	// Poll interval of the wait loop in execUbuntuCommand while a restart holds the block flag.
	public static final int EXEC_SLEEP_IN_MS = 100;
	public static final int PRINT_COMMAND_LENGTH = 3;
	// Seconds restartCups keeps the block flag set after the restart command returns, so waiting
	// commands stay held for that long as well.
	public static final int RESTART_CUPS_SLEEP_S = 30;

	// Number of trailing space-separated words findDateInString takes when the output contains "
	// AM " or " PM "; without them it takes one word fewer.
	public static final int DATE_WORDS_WITH_AM_PM = 6;
	public static final int DATE_WORDS_WITHOUT_AM_PM = 5;

	private static final String CREATE_PRINTER = "lpadmin -p %s -E -v %s -m %s";
	private static final String REMOVE_PRINTER = "lpadmin -x %s";
	private static final String GET_MEMORY_INFO = "df -h";
	private final Logger logger = LoggerHelper.getLogger(getClass());

	public static final String USB_INFO = "lsusb";

	public static final String FRP_SERVICE_NAME = "frp";

	// grep prints a line only when the service is listed as running, and isServiceRunning treats
	// any non-blank output as running.
	public static final String IS_SERVICE_RUN = "sudo systemctl list-units --type=service --state=running | grep %s.service";
	public static final String START_SERVICE = "sudo service %s start";
	public static final String STOP_SERVICE = "sudo service %s stop";
	public static final String SERIAL_NUMBER = " sudo dmidecode -t system | grep Serial";
	public static final String RESTART_UDEV = "sudo service udev restart";
	public static final String RESTART_CUPS = "sudo service cups restart";
	public static final String RELOAD_RULES = "sudo udevadm control --reload-rules";

	// cancel is silent on success and reports a failure on stderr, which these commands return
	public static final String REMOVE_JOB = "cancel %s 2>&1";
	public static final String REMOVE_ALL_JOB = "cancel -a 2>&1";
	public static final String REMOVE_ALL_JOB_IN_PRINTER = "cancel -a  %s 2>&1";
	public static final String PRINTERS_CURRENT_STATUS = "lpstat -p";
	public static final String PRINTER_CURRENT_STATUS = "lpstat -p %s";
	// The quoted job name is passed to grep as one pattern anchored with ^, so only lines
	// beginning with that job id are kept.
	public static final String CHECK_JOB_INFO = "lpstat -l -o %s  | grep ^%s";
	public static final String GET_ALL_JOBS = "lpstat -o";
	// On success lp's stdout begins with "request id is <job>", which print relies on to extract
	// the job id.
	public static final String PRINT_FILE = "lp -n %d -d %s %s";
	public static final String PRINT_DUPLEX_FILE = "lp -n %d -d %s -o sides=two-sided-long-edge %s";
	// -A 3 keeps the three lines after the job's line, which is where askJobStatus looks for
	// "Alerts:".
	public static final String CHECK_JOB_STATUS = "lpstat -W all -l -o %s  | grep -A 3 %s";

	public static final String HOSTNAME = "hostname -I ";
	public static final String SYSTEM_REBOOT = "sudo shutdown -r now";
	public static final String LIST_PRINTERS_URLS = "lpinfo -v";

	// Built once at class load; order matters because parseDate returns the result of the first
	// formatter that parses.
	private static final List<DateTimeFormatter> FORMATTERS = initFormatters();

	// Static and volatile, so a thread polling in execUbuntuCommand sees a clear made in another
	// thread's finally block, whichever instance made it.
	private static volatile boolean blockForRestartingServices = false;
	// No method in this class reads or changes it except the static accessors at the end.
	private static boolean restartingServicesDone = true;

	// Handle of the last queued verification task, kept so the next print can cancel it.
	private Optional<Future<?>> queueEmptyFuture = Optional.empty();
	// A single worker, so verification tasks run one at a time in submission order.
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	// Runs the command with "sh -c" so pipes, redirects and grep in the templates work. Returns
	// the whole stdout decoded as UTF-8. stderr goes to this JVM's stderr, so only templates
	// ending in 2>&1 return error text. The exit code is never read, and reading to end of stream
	// returns once the process closes its stdout.
	@NotNull
	@SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
	private String execUbuntuCommand(String command, boolean waitToNotBlocked) throws IOException {
		logger.info("run execUbuntuCommand '{}'", command);
		if (waitToNotBlocked && blockForRestartingServices) {
			logger.debug("Waiting to services restart");
		}
		// An interrupt is logged and the loop keeps polling; only a cleared flag ends the wait.
		while (waitToNotBlocked && blockForRestartingServices) {
			try {
				Thread.sleep(EXEC_SLEEP_IN_MS);
			} catch (InterruptedException e) {
				logger.warn("Error waiting to services restart", e);
			}
		}
		
		String[] cmd = { "/bin/sh", "-c", command };
		Process proc = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String answer = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		logger.info("execUbuntuCommand '{}' done. \n\tAnswer is '{}'", command, answer.trim());
		return answer;
	}

	// Public callers always wait out a restart that holds the block flag.
	@NotNull
	public String execUbuntuCommand(String command) throws IOException {
		return execUbuntuCommand(command, true);
	}

	// Wraps the value in single quotes and turns each embedded ' into '\'' (close, escaped quote,
	// reopen), so the shell receives one literal word. For example, O'Neil becomes 'O'\''Neil',
	// and null becomes 'null' through String.valueOf.
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	// Any failure, including an IOException from starting the shell, is reported as not running.
	public boolean isServiceRunning(String serviceName) {
		logger.debug("isServiceRunning serviceName - {} ", serviceName);
		try {
			String answer = execUbuntuCommand(String.format(IS_SERVICE_RUN, shellQuote(serviceName)));
			return StringUtils.isNotBlank(answer);
		} catch (Exception e) {
			logger.debug("Error to get running services", e);
			return false;
		}
	}

	// With blockForRestarting the flag is raised before the command and cleared in finally even if
	// it fails. The command itself runs without waiting so it is not held by its own flag. Errors
	// are logged and not thrown.
	private void startStopService(String command, String serviceName, boolean blockForRestarting) {
		logger.debug("startStopService command - {}, serviceName - {}, blockForRestarting - {}", command, serviceName,
				blockForRestarting);
		try {
			if (blockForRestarting) {
				blockForRestartingServices = true;
				logger.trace("Blocked execUbuntuCommand while {} starting", serviceName);
			}

			String format = String.format(command, shellQuote(serviceName));
			execUbuntuCommand(format, false);
		} catch (Exception e) {
			logger.error("Error to start service {}", serviceName, e);
		} finally {
			if (blockForRestarting) {
				blockForRestartingServices = false;
				logger.trace("Unblocked execUbuntuCommand after {} starting", serviceName);
			}
		}
	}

	public void startService(String serviceName, boolean blockForRestarting) {
		startStopService(START_SERVICE, serviceName, blockForRestarting);
	}

	public void stopService(String serviceName, boolean blockForRestarting) {
		startStopService(STOP_SERVICE, serviceName, blockForRestarting);
	}

	// The job id is the fourth space-separated word of lp's answer. For example, "request id is
	// Office-12 (1 file(s))" gives "Office-12". Any other answer is logged and yields empty.
	public Optional<String> print(int copies, String printerName, File file, boolean isDuplexOn) throws IOException {
		logger.info("PRINTING printer - {}, file - {}, copies - {}, duplex = {}", printerName, file.getAbsolutePath(),
				copies, isDuplexOn);
		String command = String.format(isDuplexOn ? PRINT_DUPLEX_FILE : PRINT_FILE, copies, shellQuote(printerName),
				shellQuote(file.getAbsolutePath()));
		logger.info(command);
		String answer = execUbuntuCommand(command);
		logger.info(answer);

		// Runs before the answer is inspected, so a failed print also replaces the pending queue
		// check.
		restartCupsSchedule();

		if (answer.startsWith("request id is ")) {

			String[] split = answer.split(" ");
			String jobName = split[3];
			
			logger.info("New Job for {} created. JobId is {}", printerName, jobName);
			return Optional.of(jobName);
		}
		logger.error("For {} printer printing command answer is \n{}", printerName, answer);
		return Optional.empty();
	}
	
	// Interrupts a running verification task and drops any queued one when the Spring bean is
	// destroyed.
	@PreDestroy
	public void stop() {
		executor.shutdownNow();
	}

	private void restartCupsSchedule() {
		// The previous task is cancelled with interruption before the new one is queued.
		queueEmptyFuture.ifPresent(future -> future.cancel(true));
		queueEmptyFuture = Optional.of(executor.submit(new QueueEmptyVerificationTask(this)));
	}

	// Returns the trimmed text after "Alerts:" up to the end of that line. For example, "\tAlerts:
	// job-printing\n" gives "job-printing". It returns empty when the output is blank or has no
	// Alerts part.
	public Optional<String> askJobStatus(String printerName, String jobName) throws IOException {
		logger.info("askJobStatus printer - {}, jobName - {}", printerName, jobName);
		String command = String.format(CHECK_JOB_STATUS, shellQuote(printerName), shellQuote(jobName));
		String answer = execUbuntuCommand(command);
		logger.info(answer);

		if (StringUtils.isBlank(answer)) {
			logger.warn("Job with ID {} for printer {} Has error (answer is empty)", jobName, printerName);
			return Optional.empty();
		}

		int n = answer.indexOf("Alerts:");
		if (n == -1) {
			logger.warn("Job with ID {} for printer {}  Has error (answer has not 'Alerts' part)", jobName,
					printerName);
			return Optional.empty();
		}

		int m = answer.indexOf("\n", n);
		// No newline after "Alerts:" means it is on the last line, so the rest of the output is
		// taken.
		if (m == -1) {
			m = answer.length();
		}

		return Optional.of(answer.substring(n + "Alerts:".length(), m).trim());

	}

	// Keeps lines whose first word is "printer" and that contain neither "offline" nor "disabled"
	// in any case, and collects the second word. For example, "printer Office is idle." adds
	// Office. Blank output gives an empty list.
	public List<String> getPrintersList() throws Exception {
		logger.debug("getPrintersList()");
		List<String> printers = new ArrayList<>();
		String answer = execUbuntuCommand(PRINTERS_CURRENT_STATUS);
		if (StringUtils.isBlank(answer)) {
			return printers;
		}
		Arrays.stream(answer.split("\n")).forEach(stat -> {
			String[] s = stat.split(" ");
			if (isPrinterEnabled(stat) && s.length > 1) {
				if (s[0].equals("printer")) {
					printers.add(s[1]);
				}
			}
		});
		return printers;
	}

	private boolean isPrinterEnabled(String stat) {
		return !StringUtils.containsAnyIgnoreCase(stat, "offline", "disabled");
	}

	// The whole output is upper-cased; blank output gives empty.
	public Optional<String> getUsbInfo() throws IOException {
		logger.debug("getUsbInfo()");
		String answer = execUbuntuCommand(USB_INFO);
		if (StringUtils.isNotBlank(answer)) {
			return Optional.of(answer.toUpperCase());
		}
		return Optional.empty();
	}

	// Holds other waiting commands only while the udev restart command runs. An IOException
	// propagates after the flag is cleared.
	public void restartUdev() throws IOException {
		logger.debug("restartUdev()");
		try {
			blockForRestartingServices = true;
			logger.trace("Blocked execUbuntuCommand while UDEV restarting");

			execUbuntuCommand(RESTART_UDEV, false);
		} finally {
			blockForRestartingServices = false;
			logger.trace("Unblocked execUbuntuCommand after UDEV restarting");
		}
	}

	// Runs without waiting on the block flag and does not set it.
	public void reloadRules() throws IOException {
		logger.debug("reloadRules()");
		execUbuntuCommand(RELOAD_RULES, false);
	}

	// The flag stays set through the restart command and a further 30-second sleep. An interrupt
	// ends the sleep early and is swallowed, and the flag is cleared either way.
	public void restartCups() throws IOException {
		logger.debug("restartCups()");
		try {
			blockForRestartingServices = true;
			logger.trace("Blocked execUbuntuCommand while CUPS restarting");

			execUbuntuCommand(RESTART_CUPS, false);

			TimeUnit.SECONDS.sleep(RESTART_CUPS_SLEEP_S);
		} catch (InterruptedException e) {
			// ignore
		} finally {
			blockForRestartingServices = false;
			logger.trace("Unblocked execUbuntuCommand after CUPS restarting");
		}
	}

	// Returns the raw lpstat output for one printer, which may be empty.
	public String getPrinterStatus(String name) throws IOException {
		logger.info("getPrinterStatus printer - {}", name);
		String answer = execUbuntuCommand(String.format(PRINTER_CURRENT_STATUS, shellQuote(name)));
		logger.info("lpstat response with printers status is: {}", answer);

		return answer;
	}

	// One list element per output line, unfiltered; blank output gives an immutable empty list.
	public List<String> getPrintersCurrentStatus() throws IOException {
		logger.info("getPrintersCurrentStatus");

		String answer = execUbuntuCommand(PRINTERS_CURRENT_STATUS);
		if (StringUtils.isBlank(answer)) {
			return List.of();
		}
		logger.info(answer);
		return Arrays.stream(answer.split("\n")).collect(Collectors.toList());
	}

	// The grep keeps the job's own lpstat line, whose last words hold its date. Empty output gives
	// empty without parsing.
	public Optional<ZonedDateTime> getJobStartingTime(String printerName, String jobName) throws IOException {
		logger.info("getJobStartingTime printer - {}, jobName - {}", printerName, jobName);
		String command = String.format(CHECK_JOB_INFO, shellQuote(printerName), shellQuote(jobName));
		String answer = execUbuntuCommand(command);

		if (!org.springframework.util.StringUtils.hasLength(answer)) {
			logger.info("Job {} Starting in 'UNKNOWN'", jobName);
			return Optional.empty();
		}

		Optional<ZonedDateTime> parsedDate = parseJobStartingTime(answer);

		logger.info("Job {} Starting in '{}'", jobName, parsedDate);

		return parsedDate;
	}

	// Raw lpstat -o output with surrounding whitespace trimmed.
	public String getRunningJobsAsPlainText() throws IOException {
		logger.info("getRunningJobsAsPlainText");
		String jobInfo = execUbuntuCommand(GET_ALL_JOBS).trim();
		logger.info("Running Jobs:\n{}", jobInfo);
		return jobInfo;
	}

	// Null or empty input gives empty; otherwise the trailing date words are passed to parseDate.
	public Optional<ZonedDateTime> parseJobStartingTime(String answer) throws IOException {
		if (!org.springframework.util.StringUtils.hasLength(answer)) {
			return Optional.empty();
		}
		String dateStr = findDateInString(answer);
		return parseDate(dateStr);
	}

	// Tries formatters in list order and returns the first successful parse. The first attempt
	// sits outside the loop, and i, advanced by each attempt, makes the loop resume at the next
	// formatter. If none match, or the list is empty, it logs an error and returns empty.
	@SuppressFBWarnings(value = "NP_NONNULL_RETURN_VIOLATION", justification = "Not true, return value is never null")
	@NotNull
	public static Optional<ZonedDateTime> parseDate(String dateStr) {

		int i = 0;
		if (!FORMATTERS.isEmpty()) {
			try {
				ZonedDateTime parse = ZonedDateTime.parse(dateStr, FORMATTERS.get(i++));
				return Optional.of(parse);
			} catch (DateTimeParseException e) {
				LOGGER.trace("{} could not yet be parsed, try different formatter ({})", dateStr, i);
			}
		}

		while (i < FORMATTERS.size()) {
			try {
				ZonedDateTime parse = ZonedDateTime.parse(dateStr, FORMATTERS.get(i++));
				return Optional.of(parse);
			} catch (DateTimeParseException e) {
				LOGGER.trace("{} could not yet be parsed, try different formatter ({})", dateStr, i);
			}
		}

		LOGGER.error("Error parse date - {}", dateStr);
		return Optional.empty();
	}

	// Splits on single spaces, so runs of spaces produce empty words that also count. For example,
	// 9 words without AM/PM gives startInx 4, and words 4 to 8 are joined with single spaces.
	// Fewer words than n makes startInx negative, and the array access throws.
	@SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
	@NotNull
	private String findDateInString(String answer) {
		answer = answer.trim();
		String toUpper = answer.toUpperCase();
		String[] data = answer.split(" ");

		int n = toUpper.contains(" AM ") || toUpper.contains(" PM ") ? DATE_WORDS_WITH_AM_PM : DATE_WORDS_WITHOUT_AM_PM;

		int startInx = data.length - n;
		StringBuilder sb = new StringBuilder(data[startInx]);

		for (int i = 1; i < n; i++) {
			sb.append(" ").append(data[startInx + i]);
		}
		String dateStr = sb.toString();
		logger.debug("Date found '{}'", dateStr);
		return dateStr;
	}

	// cancel prints nothing on success, and its errors are merged into stdout. Blank output
	// therefore means true, and any text means false.
	public boolean cancelJob(String jobName) throws IOException {
		logger.info("cancelJob jobName - {}", jobName);
		return StringUtils.isBlank(execUbuntuCommand(String.format(REMOVE_JOB, shellQuote(jobName))));
	}

	public boolean cancelAllJobs() throws IOException {
		logger.info("cancelAllJobs()");
		return StringUtils.isBlank(execUbuntuCommand(REMOVE_ALL_JOB));
	}

	public boolean cancelAllJobs(String printerName) throws IOException {
		logger.info("cancelAllJobs printerName - {}", printerName);
		return StringUtils.isBlank(execUbuntuCommand(String.format(REMOVE_ALL_JOB_IN_PRINTER, shellQuote(printerName))));
	}

	// True only means the reboot command was started and its output read without an IOException.
	// It also waits on the block flag first.
	public boolean systemReboot() {
		logger.info("SYSTEM_REBOOT");
		try {
			execUbuntuCommand(SYSTEM_REBOOT);
			return true;
		} catch (IOException e) {
			logger.error("Error Reboot the System ", e);
		}
		return false;
	}

	// The month map accepts exactly the twelve given abbreviations, case-insensitively. The first
	// two formatters read month, day, time and year. The rest read day, month, year and time, with
	// an optional AM/PM and an optional zone given as a name, an x offset or a Z offset. Bracketed
	// pairs like [dd][d] accept either width, and the last four use the German locale.
	@SuppressFBWarnings("DLS_DEAD_LOCAL_STORE")
	private static ArrayList<DateTimeFormatter> initFormatters() {
		ArrayList<DateTimeFormatter> formatters = new ArrayList<>();

		// Pre-increment gives the entries keys 1 through 12 in listed order.
		long counter = 1;
		Map<Long, String> monthTexts = Map.ofEntries(Map.entry(counter, "Jan"), Map.entry(++counter, "Feb"),
				Map.entry(++counter, "Mär"), Map.entry(++counter, "Apr"), Map.entry(++counter, "Mai"),
				Map.entry(++counter, "Jun"), Map.entry(++counter, "Jul"), Map.entry(++counter, "Aug"),
				Map.entry(++counter, "Sep"), Map.entry(++counter, "Okt"), Map.entry(++counter, "Nov"),
				Map.entry(++counter, "Dez"));
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
				.appendText(ChronoField.MONTH_OF_YEAR, monthTexts).appendPattern("  d HH:mm:ss yyyy")
				.toFormatter(Locale.ENGLISH).withLocale(Locale.ENGLISH));
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().parseLenient()
				.appendPattern("MMM d hh:mm:ss yyyy").toFormatter(Locale.ENGLISH));
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().parseLenient()
				.appendPattern("[dd][d] [MMMM][MMM][MM][M] yyyy [hh][h]:mm:ss a [z][x][Z]").toFormatter(Locale.ENGLISH));
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().parseLenient()
				.appendPattern("[dd][d] [MMMM][MMM][MM][M] yyyy [HH][H]:mm:ss [z][x][Z]").toFormatter(Locale.ENGLISH));
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("[dd][d] ")
				.appendText(ChronoField.MONTH_OF_YEAR, monthTexts)
				.appendPattern(" yyyy [hh][h]:[mm][m]:[ss][s] a [z][x][Z]").toFormatter(Locale.ENGLISH));
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("[dd][d] ")
				.appendText(ChronoField.MONTH_OF_YEAR, monthTexts).appendPattern(" yyyy [HH][H]:[mm][m]:[ss][s] [z][x][Z]")
				.toFormatter(Locale.ENGLISH));

		// German-locale variants of the formatters above
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("[dd][d] ")
				.appendText(ChronoField.MONTH_OF_YEAR, monthTexts)
				.appendPattern(" yyyy [hh][h]:[mm][m]:[ss][s] a [z][x][Z]").toFormatter(Locale.GERMAN)
				.withLocale(Locale.GERMAN));
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("[dd][d] ")
				.appendText(ChronoField.MONTH_OF_YEAR, monthTexts).appendPattern(" yyyy [HH][H]:[mm][m]:[ss][s] [z][x][Z]")
				.toFormatter(Locale.GERMAN).withLocale(Locale.GERMAN));
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
				.appendPattern("[dd][d] [MMMM][MMM][MM][M] yyyy [hh][h]:[mm][m]:[ss][s] a [z][x][Z]")
				.toFormatter(Locale.GERMAN).withLocale(Locale.GERMAN));
		formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
				.appendPattern("[dd][d] [MMMM][MMM][MM][M] yyyy [HH][H]:[mm][m]:[ss][s] [z][x][Z]")
				.toFormatter(Locale.GERMAN).withLocale(Locale.GERMAN));

		// dates without a zone are read in the system's zone
		formatters.replaceAll(formatter -> formatter.withZone(ZoneId.systemDefault()));
		return formatters;
	}

	// Keeps lpinfo lines starting with "network ipp:" that contain the encoded model string. When
	// more than one matches, it narrows to lines mentioning USB in any case, which may leave none.
	// One remaining line is returned with its prefix turned into "ipp:", and an IOException yields
	// empty.
	public Optional<String> getPrinterUrl() {
		try {
			String answer = execUbuntuCommand(LIST_PRINTERS_URLS);
			if (StringUtils.isNotBlank(answer)) {
				final String networkIPP = "network ipp:";
				final String BHL2400DW = "Brother%20HL-L2400DW";

				List<String> listOfConnections = Arrays.stream(answer.split("\n")).filter(x -> x.startsWith(networkIPP))
						.filter(x -> x.contains(BHL2400DW)).collect(Collectors.toList());
				
				logger.debug("ipp {} printers list: {}", BHL2400DW.replace("%20", "_"), listOfConnections);

				Stream<String> ipps = listOfConnections.stream();

				if (listOfConnections.size() > 1) {
					final String usb = "USB";
					ipps = ipps.filter(x -> x.toUpperCase().contains(usb));
				}

				return ipps.findAny().map(x -> x.replaceFirst(networkIPP, "ipp:"));
			}
		} catch (IOException e) {
			logger.info("Can not find printer url. LPINFO finished with error", e);
		}
		return Optional.empty();
	}

	// -E after -p enables the queue and lets it accept jobs, -v sets the device URI and -m the
	// model or driver. Failures are logged and not thrown.
	public void createPrinter(String name, String url, String driverPath) {
		logger.info("createPrinter name - {}, url={}, driverPath-{}", name, url, driverPath);
		try {
			execUbuntuCommand(String.format(CREATE_PRINTER, shellQuote(name), shellQuote(url), shellQuote(driverPath)));
		} catch (Exception e) {
			logger.error("Can not add printer", e);
		}
	}

	// Failures are logged and not thrown.
	public void removePrinter(String printerName) {
		logger.info("removePrinter printerName - {}", printerName);
		try {
			execUbuntuCommand(String.format(REMOVE_PRINTER, shellQuote(printerName)));
		} catch (Exception e) {
			logger.error("Can not remove printer", e);
		}
	}

	// Returns the df -h output, or an empty string when the command cannot be run.
	public String getMemoryInfo() {
		try {
			return execUbuntuCommand(GET_MEMORY_INFO);
		} catch (Exception e) {
			logger.error("Can not get memory info", e);
		}
		
		return "";
	}

	public static boolean isRestartingServicesDone() {
		return restartingServicesDone;
	}

	public static void setRestartingServicesDone(final boolean restartingServicesDone) {
		ExecuteCommandHelper.restartingServicesDone = restartingServicesDone;
	}
}
