/*
 * Handles one received print alarm from start to finish. decryptAlarm parses the JSON envelope,
 * checks its signature, unwraps the symmetric password and decrypts the alarm body. alarm then
 * decodes the Base64 PDF, parses the timestamp and, for alarms younger than LIVE_ALARM_PERIOD
 * minutes, saves the PDF and hands it to PrinterService. Each failing stage sets its own status in
 * the returned IOPrintInfo and returns early instead of throwing. While the setup wizard is
 * unfinished, the same outcomes are also written to ConfigurationService as the wizard's
 * test-alarm progress.
 */
package de.jaldavo.ioespa.services.ioprint;

import com.alamos.security.EncryptionController;
import com.alamos.security.exceptions.SignatureException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.firemergency.ioprint.requests.AlarmPrintDecrypted;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintDecryptedRequest;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintEncryptedRequest;
import de.jaldavo.firemergency.ioprint.responses.EIOPrintResponseStatus;
import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;
import de.jaldavo.ioespa.data.config.AppConfig;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.EWizardResponseStatus;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.config.SetupWizardConfig;
import de.jaldavo.ioespa.data.printing.FileSavedInfo;
import de.jaldavo.ioespa.data.printing.IOPrintInfo;
import de.jaldavo.ioespa.data.printing.JobInfo;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("print")
public class AlarmService {
	private final Logger logger = LoggerHelper.getLogger(getClass());

	/**
	 * Age limit in minutes: an alarm whose timestamp lies this many whole minutes or more in the
	 * past is not printed.
	 */
	public static final int LIVE_ALARM_PERIOD = 15;

	private final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Expects day.month.year, 24-hour time with seconds, then a zone offset such as +01 or +0130;
	 * a timestamp without the offset fails to parse and yields PARSE_ERROR.
	 */
	private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss x");

	private final PrinterService printerService;
	private final FileService fileService;
	/**
	 * Only the receiver public key is read from these MQTT settings, to check alarm signatures.
	 */
	private final MqttConfig config;
	/**
	 * Only read for the number of saved files handed to FileService.save.
	 */
	private final AppConfig appConfig;

	private final ConfigurationService configurationService;

	public AlarmService(PrinterService printerService, FileService fileService, ConfigHolder configHolder,
			ConfigurationService configurationService) {
		this.printerService = printerService;
		this.fileService = fileService;
		this.config = configHolder.getMqttConfig();
		this.appConfig = configHolder.getAppConfig();
		this.configurationService = configurationService;
	}

	/**
	 * Verarbeitet einen empfangenen Alarm mit dem Payload
	 *
	 * @param id          des Alarms als Zahl, wird nur für Logs benutzt
	 * @param alarmId     as String
	 * @param payloadByte des Alarms
	 */
	@SuppressFBWarnings("REC_CATCH_EXCEPTION")
	public IOPrintInfo alarm(int id, String alarmId, byte[] payloadByte) {

		// Setup-Wizard-Meldungen
		SetupWizardConfig setupWizardConfig = this.configurationService.loadAppSetupWizard();

		// An unfinished setup wizard means any incoming alarm is treated as the wizard's test
		// page, so each outcome below is also reported to it.
		boolean currentAlarmIsProbablyTestPage = !setupWizardConfig.isFinish();

		if(currentAlarmIsProbablyTestPage) {
			// Recorded before any parsing, so the wizard learns that an alarm arrived even if
			// decoding fails later.
			this.configurationService.updateAppSetupWizardFe2PrintingAlarmReceived();
		}

		// The response starts as SUCCESSFUL, and each failing stage overwrites the status and
		// returns; its id begins as the transport alarmId and is replaced by the decrypted request
		// id once decryption succeeds.
		IOPrintInfo response = new IOPrintInfo();
		response.setStatus(EIOPrintResponseStatus.SUCCESSFUL);
		response.setId(alarmId);

		// A missing transport id is only reported to the wizard; processing continues because the
		// id from the decrypted request replaces it.
		if(alarmId == null && currentAlarmIsProbablyTestPage){
			this.configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm parsing id error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
		}

		// entschlüsseln
		AlarmPrintDecryptedRequest alarmPrintDecrypted;
		// The catch order maps errors to statuses. The library's com.alamos SignatureException
		// becomes PUBLIC_KEY_INCORRECT. The java.security one, thrown by decryptAlarm on a
		// mismatch, becomes SIGNATURE_INCORRECT. Jackson parse errors arrive as IOException, and
		// anything else, such as a conversion failure, becomes DECRYPTION_ERROR.
		try {
			alarmPrintDecrypted = decryptAlarm(payloadByte);
			response.setId(alarmPrintDecrypted.getId()); // ID der Anfrage wird verwendet
		} catch (IOException e) {
			response.setStatus(EIOPrintResponseStatus.PARSE_ERROR);
			logger.error("Alarm parsing error", e);

			if(currentAlarmIsProbablyTestPage){
				this.configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm parsing error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			return response;
		} catch (SignatureException e) {
			response.setStatus(EIOPrintResponseStatus.PUBLIC_KEY_INCORRECT);
			logger.error("Alarm public kay error", e);

			if(currentAlarmIsProbablyTestPage){
				this.configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm public kay error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}

			return response;
		} catch (java.security.SignatureException e) {
			response.setStatus(EIOPrintResponseStatus.SIGNATURE_INCORRECT);
			logger.error("Alarm signature error", e);

			if(currentAlarmIsProbablyTestPage){
				this.configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm signature error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			return response;
		} catch (Exception e) {
			response.setStatus(EIOPrintResponseStatus.DECRYPTION_ERROR);

			if(currentAlarmIsProbablyTestPage){
				this.configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm decryption error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}

			logger.error("Alarm decryption error", e);
			return response;
		}

		// pdf parsen
		byte[] pdf;
		try {
			// The decrypted body carries the PDF as a Base64 string; invalid Base64 or a null body
			// or PDF string ends in PDF_DAMAGED.
			pdf = Base64.getDecoder().decode(alarmPrintDecrypted.getAlarmPrint().getPdf());
		} catch (Exception e) {
			response.setStatus(EIOPrintResponseStatus.PDF_DAMAGED);
			logger.error("Alarm pdf damaged error", e);

			if(currentAlarmIsProbablyTestPage){
				this.configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm pdf damaged error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			return response;
		}

		// timestamp parsen
		ZonedDateTime alarmTime;
		try {

			// The timestamp comes from the outer envelope, copied into the request by
			// decryptAlarm.
			alarmTime = ZonedDateTime.parse(alarmPrintDecrypted.getTimestamp(), formatter);
		} catch (Exception e) {
			response.setStatus(EIOPrintResponseStatus.PARSE_ERROR);
			logger.error("Alarm parse Timestamp error", e);

			if(currentAlarmIsProbablyTestPage){
				this.configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm parse Timestamp error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			return response;
		}

		// Minutes are counted whole and truncated. An alarm 14 minutes 59 seconds old gives 14 and
		// is printed; one exactly 15 minutes old gives 15 and becomes OLD_ALARM. A timestamp in
		// the future gives a negative count and is printed.
		if (ChronoUnit.MINUTES.between(alarmTime, ZonedDateTime.now()) < LIVE_ALARM_PERIOD) {

			// Datei speichern
			FileSavedInfo fileSavedInfo = fileService.save(alarmPrintDecrypted.getId(), pdf, ZonedDateTime.now(), appConfig.getNumberSavedFiles());

			response.setSaved(fileSavedInfo.isSaved());

			// drucken
			try {
				Map<String, JobInfo> printersJobInfo;
				// A saved file is printed from the config folder; otherwise the decoded bytes are
				// passed directly, so a failed save alone does not stop printing.
				if (fileSavedInfo.isSaved()) {
					logger.info("Using saved PDF in config folder {} for printing...", fileSavedInfo.getFile().getAbsolutePath());
					printersJobInfo = printerService.print(fileSavedInfo.getFile(), alarmPrintDecrypted.getAlarmPrint().getCopies());
				} else {
					logger.info("Using PDF in temp folder because saving did not work...");
					printersJobInfo = printerService.print(pdf, alarmPrintDecrypted.getAlarmPrint().getCopies());
				}
				response.setPrintersJobInfo(printersJobInfo);

				// When PrinterService returns null, no per-printer responses are set and the
				// status stays SUCCESSFUL.
				if (printersJobInfo != null) {
					// Status der Jobs je Drucker
					Map<String, EPrinterResponse> printersResponse = new HashMap<>();
					// Reduces each printer's job info to its EPrinterResponse under the same
					// printer key.
					printersJobInfo.forEach((k, v) -> {
						printersResponse.put(k, v.getEPrinterResponse());
					});

					response.setPrintersResponse(printersResponse);
				}

				// The wizard gets Ok for both values only after printing returned without an
				// exception.
				if(currentAlarmIsProbablyTestPage){
					this.configurationService.updateAppSetupWizardFe2PrintingAlarm("", EWizardResponseStatus.Ok, EWizardResponseStatus.Ok);
				}

			} catch (Exception e) {
				// Any exception from printing, not only a missing printer, is reported as
				// NO_PRINTERS; the wizard gets Ok then Fail here, unlike the decoding failures
				// above, which send Fail for both.
				response.setStatus(EIOPrintResponseStatus.NO_PRINTERS);

				if(currentAlarmIsProbablyTestPage){
					this.configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm no printers error", EWizardResponseStatus.Ok, EWizardResponseStatus.Fail);
				}

				logger.error("Alarm no printers error", e);
			}

		} else {
			// An alarm that is too old is neither saved nor printed.
			response.setStatus(EIOPrintResponseStatus.OLD_ALARM);

			if(currentAlarmIsProbablyTestPage){
				this.configurationService.updateAppSetupWizardFe2PrintingAlarm(String.format("Alarm older then %d minutes", LIVE_ALARM_PERIOD), EWizardResponseStatus.Ok, EWizardResponseStatus.Fail);
			}

			logger.error("Alarm older then {} minutes", LIVE_ALARM_PERIOD);
		}

		logger.info("Alarm {} parsed and printed successfully", id);
		return response;
	}

	/**
	 * Verifies the signature over the encrypted message text with the receiver public key from
	 * MqttConfig. It then decrypts the password field, passing the controller's own public key,
	 * and decrypts the message with that password. The decrypted text must itself be JSON of
	 * AlarmPrintDecrypted. Id and timestamp are copied unchanged from the envelope.
	 */
	private AlarmPrintDecryptedRequest decryptAlarm(byte[] payload) throws Exception {
		logger.trace("decryptAlarm (byte[] payload)");

		JsonNode jsonNode = objectMapper.readTree(payload);
		AlarmPrintEncryptedRequest encryptedRequest = objectMapper.convertValue(jsonNode,
				AlarmPrintEncryptedRequest.class);

		logger.debug("Payload parse successful");

		EncryptionController encryptionController = EncryptionController.getInstance();

		// Signatur prüfen
		boolean isSignatureOk = encryptionController.verifySignature(
				encryptedRequest.getEncryptedMessage().getEncryptedMessage(),
				encryptedRequest.getSignature(),
				config.getPublicKeyReceiver()
		);

		// Thrown as java.security.SignatureException so that alarm maps it to SIGNATURE_INCORRECT,
		// not PUBLIC_KEY_INCORRECT.
		if (!isSignatureOk) {
			logger.warn("Signature does not match");
			throw new java.security.SignatureException("Signature does not match");
		}
		logger.info("Signature matches");

		// Passwort entschlüsseln
		SymmetricEncryptionResult encryptedPass = objectMapper.convertValue(objectMapper.readTree(encryptedRequest.getPassword()),
				SymmetricEncryptionResult.class);

		// The password field is itself JSON text of a SymmetricEncryptionResult, which is why it
		// goes through readTree before conversion above.
		String pass = encryptionController.decryptSymmetric(encryptedPass, encryptionController.getPublicKey());

		logger.info("Password decryption successful");

		// Inhalt entschlüsseln
		String decryptedMessage = encryptionController.decryptSymmetric(encryptedRequest.getEncryptedMessage(), pass);

		logger.info("Decryption successful");

		AlarmPrintDecryptedRequest decryptedRequest = new AlarmPrintDecryptedRequest();
		decryptedRequest.setId(encryptedRequest.getId());
		decryptedRequest.setTimestamp(encryptedRequest.getTimestamp());
		decryptedRequest.setAlarmPrint(objectMapper.convertValue(objectMapper.readTree(decryptedMessage),
				AlarmPrintDecrypted.class));

		logger.trace("Alarm parsed and decrypted successfully");

		return decryptedRequest;
	}
}
