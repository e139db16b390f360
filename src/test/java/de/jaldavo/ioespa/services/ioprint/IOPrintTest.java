/*
 * Starts the print application in this JVM with the print profile and plays FE2 through the Fe2
 * helper on topic ioprint/test. The tests run in @Order sequence and share state. Test 1 creates
 * the printer that later tests read as the first status entry, and test 3 waits for the test page
 * job that test 1 queued. Device answers collect in one queue filled by the subscription made in
 * start. Test 9 restarts and resets the application, so it must stay last.
 */
package de.jaldavo.ioespa.services.ioprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.jaldavo.firemergency.ioprint.responses.EPrinterError;
import de.jaldavo.firemergency.ioprint.responses.EPrinterStatus;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.Fe2;
import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * IOprint with a configuration, against the MQTT broker and CUPS with the printer stand-in (stubs/printer.sh), FE2 played by the test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IOPrintTest {

	/**
	 * A static field initializer cannot throw a checked exception, so fe2() wraps the one from the
	 * Fe2 constructor.
	 */
	private static final Fe2 FE2 = fe2();
	/**
	 * Holds raw encrypted payloads from every test. A test may therefore find answers left over
	 * from an earlier one, and response() drops those with another id.
	 */
	private static final BlockingQueue<byte[]> RESPONSES = new LinkedBlockingQueue<>();
	private static MqttClient mqtt;
	private static ApplicationContext context;

	private static Fe2 fe2() {
		try {
			return new Fe2("ioprint/test");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		FE2.install();
		// Port 0 makes the embedded web server pick a free port.
		IOEspaApplication.main(new String[] { "--spring.profiles.active=print", "--server.port=0" });
		context = IOEspaApplication.getApplicationContext();
		// The subscription is made only once the application runs, so the queue receives only this
		// run's answers.
		mqtt = Fe2.subscribe("ioprint/test/IOPrintResponse", RESPONSES);
	}

	@AfterAll
	static void stop() throws Exception {
		((ConfigurableApplicationContext) IOEspaApplication.getApplicationContext()).close();
		mqtt.disconnect();
	}

	private static void sendAlarm(String id, ZonedDateTime time, boolean signedByFe2) throws Exception {
		// Uses the test page PDF that TestService generated as the alarm's document.
		sendAlarm(id, time, signedByFe2, Files.readAllBytes(context.getBean(TestService.class).getTestPdf().toPath()));
	}

	private static void sendAlarm(String id, ZonedDateTime time, boolean signedByFe2, byte[] pdf) throws Exception {
		// QoS 1 with retained set to false, so the broker does not keep the alarm and cannot send
		// it again to the device after a restart.
		mqtt.publish("ioprint/test", FE2.alarm(id, time, pdf, signedByFe2), 1, false);
	}

	/** The next response to FE2 for the alarm, decrypted */
	private static JsonNode response(String id, int seconds) throws Exception {
		// Polls one second at a time, so the wait can overrun the limit by up to a second.
		// Payloads for other ids are taken from the queue and not put back. Null means no matching
		// answer came; for example, response("A1", 5) gives up after about 5 s.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			byte[] payload = RESPONSES.poll(1, TimeUnit.SECONDS);
			if (payload != null) {
				JsonNode response = Fe2.MAPPER.readTree(FE2.decrypt(payload));
				if (id.equals(response.get("id").asText())) {
					return response;
				}
			}
		}
		return null;
	}

	private static boolean isSaved(String id) {
		// Saved alarm PDFs end in an underscore, the alarm id and .pdf, as FileServiceTest also
		// expects.
		return context.getBean(FileService.class).getAllPdfFiles().stream().anyMatch(file -> file.getName().endsWith("_" + id + ".pdf"));
	}

	@Test
	@Order(1)
	void setupCreatesTheMissingPrinterAndPrintsTheTestPage() throws Exception {
		PrinterService printerService = context.getBean(PrinterService.class);
		WizardService wizardService = context.getBean(WizardService.class);
		// With every printer removed, the wizard has a missing printer to create.
		printerService.removeAllPrinters();
		// CUPS finds the network printer in most, not all, of its searches
		for (int i = 0; i < 3 && printerService.getPrinterStatusList().isEmpty(); i++) {
			// Each setupProgress call must report "not finished" while no printer exists. After
			// three calls without a printer, the next assertion fails.
			assertFalse(wizardService.setupProgress().isFinish());
		}
		assertEquals(1, printerService.getPrinterStatusList().size(), "the printer was not created");

		// Page 1 of the generated test PDF must carry its title and the name of the printer just
		// created.
		String testPage = new PdfTextExtractor(new PdfReader(context.getBean(TestService.class).getTestPdf().getPath())).getTextFromPage(1);
		assertTrue(testPage.contains("IOprint Testseite") && testPage.contains(printerService.getPrinterStatusList().get(0).getName()), testPage);

		wizardService.localTestChecked();
		assertTrue(context.getBean(ConfigurationService.class).loadAppSetupWizard().isLocalPrintingOk());
		// lpstat -W all -o also lists finished jobs. Job ids have the form printer-number, so a
		// "-" shows that at least one job, the test page, was queued.
		assertTrue(context.getBean(ExecuteCommandHelper.class).execUbuntuCommand("lpstat -W all -o").contains("-"));
	}

	@Test
	@Order(2)
	void pagesShowTheConnectionAndThePrinter() throws Exception {
		// Whitespace is removed so the HTML table row can be matched however the page is
		// formatted.
		String mqtt = Fe2.get("/mqtt").replaceAll("\\s", "");
		assertTrue(mqtt.contains("<th>Verbunden</th><td>ja</td>") && mqtt.contains("ssl://localhost:8883"), mqtt);
		String status = Fe2.get("/status");
		assertTrue(status.contains(context.getBean(PrinterService.class).getPrinterStatusList().get(0).getName()), status);
	}

	@Test
	@Order(3)
	void alarmIsSavedPrintedOnceAndAnsweredAgainWhenTheJobIsDone() throws Exception {
		// the printer stand-in takes up to 20 s a job: the test page of the setup prints first, so that the alarm's job is alone
		// and done before the CUPS restart that printing schedules 30 s later
		ExecuteCommandHelper commands = context.getBean(ExecuteCommandHelper.class);
		// Waits up to 60 s for the queue to empty.
		for (int i = 0; i < 60 && !commands.getRunningJobsAsPlainText().isEmpty(); i++) {
			TimeUnit.SECONDS.sleep(1);
		}
		sendAlarm("A1", ZonedDateTime.now(), true);
		// The same id is sent twice; only one handling may follow.
		sendAlarm("A1", ZonedDateTime.now(), true);

		// The first answer comes once the job is queued. It must report the PDF as saved and
		// contain exactly one printer entry.
		JsonNode first = response("A1", 60);
		assertEquals("SUCCESSFUL", first.get("status").asText(), first.toString());
		assertTrue(first.get("saved").asBoolean());
		assertEquals(1, first.get("printersResponse").size(), first.toString());
		assertTrue(isSaved("A1"));

		// The second answer for the same id comes when the print job ends, with Completed for the
		// printer. A third answer within 5 s would mean the duplicate alarm was handled as well.
		JsonNode second = response("A1", 100);
		assertEquals("Completed", second.get("printersResponse").elements().next().asText(), second.toString());
		if (response("A1", 5) != null) {
			fail("the same alarm was handled twice");
		}
	}

	@Test
	@Order(4)
	void oldAlarmIsAnsweredAndNotPrinted() throws Exception {
		// A timestamp 20 minutes old must be answered with OLD_ALARM and never saved.
		sendAlarm("A2", ZonedDateTime.now().minusMinutes(20), true);
		assertEquals("OLD_ALARM", response("A2", 30).get("status").asText());
		assertFalse(isSaved("A2"));
	}

	@Test
	@Order(5)
	void alarmSignedWithAnotherKeyIsRefused() throws Exception {
		// false makes the helper sign with a key other than the one the device expects.
		sendAlarm("A3", ZonedDateTime.now(), false);
		assertEquals("SIGNATURE_INCORRECT", response("A3", 30).get("status").asText());
		assertFalse(isSaved("A3"));
	}

	@Test
	@Order(6)
	void jobThatHangsMarksThePrinterWithAnError() throws Exception {
		ExecuteCommandHelper commands = context.getBean(ExecuteCommandHelper.class);
		PrinterService printerService = context.getBean(PrinterService.class);
		// With ippeveprinter killed, the job cannot finish. Once it has been queued longer than
		// MAX_TIME_JOB_SHOULD_BE_IN_QUEUE, plus 5 s of margin, the printer must show Has_Error
		// with Other.
		commands.execUbuntuCommand("pkill ippeveprinter");
		try {
			commands.print(1, printerService.getPrinterStatusList().get(0).getName(), context.getBean(TestService.class).getTestPdf(), false);
			TimeUnit.SECONDS.sleep(PrinterService.MAX_TIME_JOB_SHOULD_BE_IN_QUEUE + 5);
			PrinterStatusResponse status = printerService.getPrinterStatusList().get(0);
			assertEquals(EPrinterStatus.Has_Error, status.getStatus());
			assertEquals(EPrinterError.Other, status.getError());
		} finally {
			// Runs even when an assertion fails, so the later tests find no hung job and a running
			// printer again.
			commands.cancelAllJobs();
			commands.execUbuntuCommand("../../stubs/printer.sh");
		}
	}

	@Test
	@Order(7)
	void unreachablePrinterAndFailedCancelAreRecognised() throws Exception {
		// lpstat -p for a queue whose network printer's host cannot be resolved
		PrinterStatusResponse status = context.getBean(PrinterService.class).parsePrinterStatus("Bad",
				"printer Bad now printing Bad-5.  enabled since Fri 11 Dec 2026 09:08:18 PM UTC\n\tUnable to locate printer \"nohost.invalid\".");
		// The "Unable to locate printer" line must map to Offline, even though the queue itself
		// reports that it is printing.
		assertEquals(EPrinterError.Offline, status.getError());
		// Cancelling a job id that does not exist must report false.
		assertFalse(context.getBean(ExecuteCommandHelper.class).cancelJob("Brother_HL_L2400DW-99999"));
	}

	@Test
	@Order(8)
	void disablingAPrinterKeepsTheOnesDisabledBeforeAndPrintingBytesLeavesNoTemporaryFile() throws Exception {
		String printer = context.getBean(PrinterService.class).getPrinterStatusList().get(0).getName();
		// The file marks the printer as disabled before a fresh PrinterService is created, so the
		// new bean starts with it disabled. Disabling a different printer afterwards must leave it
		// disabled.
		Files.writeString(Path.of("config/disabledPrinters"), printer + "\n");
		PrinterService printerService = context.getAutowireCapableBeanFactory().createBean(PrinterService.class);
		ReflectionTestUtils.setField(printerService, "supportMultiplePrinters", true);
		printerService.disablePrinter("Anderer_Drucker", true);
		assertFalse(printerService.isEnable(printer));

		byte[] pdf = Files.readAllBytes(context.getBean(TestService.class).getTestPdf().toPath());
		// With the only printer disabled, printing must throw.
		assertThrows(Exception.class, () -> printerService.print(pdf, 1), "no printer is enabled");
		// Temporary files for these bytes start with "printing" followed by Arrays.hashCode of the
		// PDF. None may remain after the failed print.
		String[] temporary = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("printing" + Arrays.hashCode(pdf)));
		assertEquals(0, temporary.length);
	}

	@Test
	@Order(9)
	void restartEndsTheOldClientAndTimersAndAResetDeviceNoLongerAnswers() throws Exception {
		byte[] pdf = Files.readAllBytes(context.getBean(TestService.class).getTestPdf().toPath());
		String mac = context.getBean(ConfigurationService.class).getMacAdress().orElse("");
		// The thread count before the restart is the ceiling: the closed context's threads must
		// have ended, not merely been joined by new ones.
		long threads = Fe2.serviceThreads();
		Fe2.restart("/restart");
		assertTrue(Fe2.serviceThreads() <= threads, "the closed context's heartbeat, frp and MQTT threads still run");

		// Reset is authorised with the device's MAC address. After it, no client may answer an
		// alarm within 15 s.
		Fe2.restart("/reset?Authorization=" + mac);
		sendAlarm("A4", ZonedDateTime.now(), true, pdf);
		assertNull(response("A4", 15), "a client of a closed context answered");
	}
}
