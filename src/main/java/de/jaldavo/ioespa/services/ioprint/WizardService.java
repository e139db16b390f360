/*
 * Runs a first-time setup wizard for the print profile. Each public action saves its result,
 * message and next numeric step through ConfigurationService, which holds the wizard state between
 * calls. These actions are uploading a configuration, printing a local test page, sending a remote
 * test print over MQTT and changing the password. setupProgress reads that state back into a
 * SetupWizard response; while doing so it may reinstall printers, move the step forward once MQTT
 * is up, or mark a pending remote test as timed out.
 */
package de.jaldavo.ioespa.services.ioprint;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.jaldavo.firemergency.ioprint.responses.IOPrintMqttTestPrintRequest;
import de.jaldavo.ioespa.data.config.EWizardResponseStatus;
import de.jaldavo.ioespa.data.config.EWizardStep;
import de.jaldavo.ioespa.data.config.SetupWizardConfig;
import de.jaldavo.ioespa.data.mqtt.ESubTopic;
import de.jaldavo.ioespa.helper.Base64ConfigHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.requests.PasswordChangeRequest;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;
import de.jaldavo.ioespa.rest.requests.StringConfigRequest;
import de.jaldavo.ioespa.rest.responses.ioprint.SetupWizard;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.PasswordService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRException;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("print")
public class WizardService {
    /**
     * Seconds allowed after the remote test request was sent before a still-Unknown receipt status
     * becomes Fail in setupProgress. The check uses >=, so exactly 20 seconds already counts as
     * timed out.
     */
    public static final int MAX_DELAY_IF_ALARM_IS_TOO_OLD = 20;
    /**
     * Seconds checkMQTT blocks the calling thread while the stored step is MQTT_CHECK, so every
     * progress poll at that step takes at least this long.
     */
    public static final int CHECK_MQTT_SLEEP = 10;
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final PrinterService printerService;
    private final ConfigurationService configurationService;
    private final TestService testService;
    private final PasswordService passwordService;
    private final MqttService mqttService;
    private final JsonMapper mapper;

    @SuppressFBWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
    public WizardService(PrinterService printerService, ConfigurationService configurationService, TestService testService, PasswordService passwordService, MqttService mqttService) {
        this.printerService = printerService;
        this.configurationService = configurationService;
        this.testService = testService;
        this.passwordService = passwordService;
        this.mqttService = mqttService;
        // The JavaTimeModule is registered so the OffsetDateTime inside
        // IOPrintMqttTestPrintRequest can be written to JSON in fe2TestChecked.
        this.mapper = JsonMapper.builder().addModule(new JavaTimeModule()).build();
    }

    /**
     * Loads the wizard config on every call; nothing is cached in this service.
     */
    public boolean isSetUpFinished() {
        SetupWizardConfig setupWizardConfig = configurationService.loadAppSetupWizard();
        return setupWizardConfig.isFinish();
    }

    public void updateStep(EWizardStep step) {
        configurationService.updateAppSetupWizardStep(step.getStep());
    }

    public int getStep() {
        return configurationService.loadAppSetupWizard().getStep();
    }

    public void finish() {
        configurationService.updateAppSetupWizardFinish();
    }

    /**
     * Once the wizard is finished, only the finish flag is set and every other field of the
     * response stays at its default. Otherwise the stored flags and messages are copied, and the
     * live MQTT check and timeout check then overwrite some of them.
     */
    public SetupWizard setupProgress() {
        SetupWizardConfig config = configurationService.loadAppSetupWizard();
        SetupWizard setupWizard = new SetupWizard();
        setupWizard.setFinish(config.isFinish());
        if (config.isFinish())
            return setupWizard;
        setupWizard.setPrinters(printerService.getPrinterStatusList());
        // Try to install again
        if (setupWizard.getPrinters().isEmpty()) {
            // Tried only once per poll. If the list is still empty after reinstalling, the empty
            // list is returned as it is.
            reinstallPrinters();
            setupWizard.setPrinters(printerService.getPrinterStatusList());
        }
        setupWizard.setFe2PrintingOk(config.isFe2PrintingOk());
        setupWizard.setLocalPrintingOk(config.isLocalPrintingOk());
        setupWizard.setConfigurationOk(config.isConfigurationOk());
        setupWizard.setMqttOk(config.isMqttOk());
        setupWizard.setPasswordOk(config.isPasswordOk());
        setupWizard.setFe2PrintingMessage(config.getFe2PrintingMessage());
        setupWizard.setLocalPrintingMessage(config.getLocalPrintingMessage());
        setupWizard.setConfigurationMessage(config.getConfigurationMessage());
        setupWizard.setMqttMessage(config.getMqttMessage());
        setupWizard.setPasswordMessage(config.getPasswordMessage());
        // Rebuilds the per-rule password results saved by a failed changePassword, so the client
        // can show which rules were not met.
        var validatingResult = new PasswordValidator();
        validatingResult.setLengthOk(config.isPassLengthOk());
        validatingResult.setHasCapital(config.isPassHasCapital());
        validatingResult.setHasLowerCase(config.isPassHasLowerCase());
        validatingResult.setPassEquals(config.isPassEquals());
        validatingResult.setNotEmpty(config.isPassNotEmpty());
        validatingResult.setHasDigit(config.isPassHasDigit());
        setupWizard.setPasswordValidation(validatingResult);
        setupWizard.setStep(config.getStep());
        setupWizard.setFe2PrintingAlarmError(config.getFe2PrintingAlarmError());
        setupWizard.setFe2PrintingAlarmReceived(config.getFe2PrintingAlarmReceived());
        setupWizard.setFe2PrintingAlarmParsed(config.getFe2PrintingAlarmParsed());
        setupWizard.setFe2PrintingAlarmPrinting(config.getFe2PrintingAlarmPrinting());
        // Replaces the mqttOk copied above with the live connection state and may replace the step
        // copied from config.
        checkMQTT(config, setupWizard);
        // check timeout on Fe2 print request
        if (config.isFe2PrintingOk() && config.getFe2PrintingAlarmReceived().equals(EWizardResponseStatus.Unknown.name())) {
            Long time = config.getFe2PrintingAlarmSendingTime();
            ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
            if (ChronoUnit.SECONDS.between(zonedDateTime, ZonedDateTime.now()) >= MAX_DELAY_IF_ALARM_IS_TOO_OLD) {
                configurationService.updateAppSetupWizardFe2PrintingAlarmReceived("Die Zeit ist um", EWizardResponseStatus.Fail);
                setupWizard.setFe2PrintingAlarmError("Die Zeit ist um");
                setupWizard.setFe2PrintingAlarmReceived(EWizardResponseStatus.Fail.name());
            }
        }
        return setupWizard;
    }

    /**
     * The step compared here is the stored one, not any step already changed in the response.
     */
    private void checkMQTT(SetupWizardConfig setupWizardConfig, SetupWizard setupWizard) {
        if (setupWizardConfig.getStep() == EWizardStep.MQTT_CHECK.getStep()) {
            //Wait before checking the MQTT connection state
            try {
                TimeUnit.SECONDS.sleep(CHECK_MQTT_SLEEP);
            } catch (InterruptedException e) {
                // An interrupted wait is rethrown unchecked, so the progress request fails instead
                // of reporting an MQTT state.
                throw new RuntimeException(e);
            }
        }
        // Counts as OK only when the client is both connected and subscribed.
        setupWizard.setMqttOk(mqttService.isConnected() && mqttService.isSubscriber());
        // Moves forward only from NEED_RESTART or MQTT_CHECK, so a later step is never set back to
        // FE2_TEST_START by a poll.
        if (setupWizard.getMqttOk() && (setupWizardConfig.getStep() == EWizardStep.NEED_RESTART.getStep() ||
                setupWizardConfig.getStep() == EWizardStep.MQTT_CHECK.getStep())) {
            configurationService.updateAppSetupWizardMqtt(setupWizard.getMqttOk(), "", EWizardStep.FE2_TEST_START.getStep());
            setupWizard.setStep(EWizardStep.FE2_TEST_START.getStep());
        }
    }

    public void postConfig(StringConfigRequest config) {
        // The step is written before parsing, so CONFIGURATION_SAVED is stored whether or not the
        // upload turns out to be valid.
        configurationService.updateAppSetupWizardStep(EWizardStep.CONFIGURATION_SAVED.getStep());
        Base64ConfigHelper configHelper = null;
        try {
            configHelper = new Base64ConfigHelper(config.getContent());
        } catch (Exception e) {
            logger.warn("Fehler beim Verarbeiten der Konfiguration", e);
            configurationService.updateAppSetupWizardConfiguration(false,
                    "Fehler beim Verarbeiten der Konfiguration. Bitte beachten Sie die Dokumentation.",
                    EWizardStep.CONFIGURATION_SAVED.getStep());
            return;
        }
        // Unsubscribing happens only after the content has parsed, so a bad upload leaves the
        // current subscription and saved config untouched.
        mqttService.unsubscribe();
        configurationService.saveConfigToFile(configHelper.getMqttConfig());
        configurationService.saveZipPassword(configHelper.getZipPassword());
        logger.info("Einstellungen wurden aktualisiert");
        // NEED_RESTART is stored because the saved settings are only picked up after a restart.
        // checkMQTT later moves past it once MQTT is connected and subscribed.
        configurationService.updateAppSetupWizardConfiguration(true,
                "Einstellungen erfolgreich gespeichert. Das Programm muss neu gestartet werden um alle Änderungen zu übernehmen",
                EWizardStep.NEED_RESTART.getStep());
    }

    /**
     * The finally block always records a result with the LOCAL_TEST_FINISHED step, whether the
     * test page printed or not.
     */
    public void localTestChecked() {
        boolean success = true;
        String message = "Druckauftrag erfolgreich verschickt";
        try {
            // Queued jobs are cleared first so the test page does not wait behind earlier jobs.
            printerService.cancelAllJobs();
            File testPdf = testService.getTestPdf();
            printerService.print(testPdf, 1);
        } catch (JRException | IOException e) {
            logger.warn("Fehler beim Erstellen der Testseite", e);
            success = false;
            message = "Fehler beim Erstellen der Testseite";
        } catch (Exception e) {
            logger.warn("Druckfehler. Möglicherweise wurden keine aktiven Drucker gefunden.", e);
            success = false;
            message = "Druckfehler. Möglicherweise wurden keine aktiven Drucker gefunden.";
        } finally {
            configurationService.updateAppSetupWizardLocalPrinting(success, message, EWizardStep.LOCAL_TEST_FINISHED.getStep());
        }
    }

    /**
     * Any earlier remote test state is cleared first, so results from a previous attempt cannot be
     * mixed with this one.
     */
    public void fe2TestChecked() {
        boolean success = true;
        String message = "Druckanfrage erfolgreich gesendet";
        try {
            configurationService.updateAppSetupWizardCleanFe2Printing();
            printerService.cancelAllJobs();
            IOPrintMqttTestPrintRequest ioPrintMqttTestPrintRequest = new IOPrintMqttTestPrintRequest(OffsetDateTime.now());
            String json = mapper.writeValueAsString(ioPrintMqttTestPrintRequest);
            logger.debug("IOPrintMqttTestPrintRequest generated {}", json);
            // The JSON is handed to MqttService together with the FE2TestPrintRequest subtopic.
            // Here the request is only sent; the receipt status is recorded elsewhere and only
            // timed out by setupProgress.
            mqttService.handleAlarm(json, ESubTopic.FE2TestPrintRequest);
        } catch (Exception e) {
            logger.warn("Fehler beim Senden der Nachricht", e);
            success = false;
            message = "Fehler beim Senden der Nachricht";
        } finally {
            // The current time in milliseconds stored here is what setupProgress compares against
            // MAX_DELAY_IF_ALARM_IS_TOO_OLD.
            configurationService.updateAppSetupWizardFe2Printing(System.currentTimeMillis(), success, message, EWizardStep.FE2_TEST_FINISHED.getStep());
        }
    }

    /**
     * If validation fails, the validator's per-rule flags are stored with the
     * CHANGE_PASSWORD_FINISHED step and the password stays unchanged. If it succeeds, the first
     * password field is applied and the FINISHED step is stored. The separate finish flag is set
     * only by finish().
     */
    public void changePassword(PasswordChangeRequest request) {
        var validatePass = new PasswordValidator();
        if (!validatePass.validatePass(request)) {
            configurationService.updateAppSetupWizardPassword(validatePass, EWizardStep.CHANGE_PASSWORD_FINISHED.getStep());
            return;
        }
        passwordService.changePassword(request.getFirst());
        configurationService.updateAppSetupWizardPassword(true, "Passwort erfolgreich geändert", EWizardStep.FINISHED.getStep());
    }

    /**
     * Reports PrinterService's view of whether its service restart has completed.
     */
    public boolean isRestartingServicesDone() {
        return printerService.isRestartingServicesDone();
    }

    /**
     * Removes every printer and then recreates it. setupProgress calls this when the printer
     * status list comes back empty.
     */
    public void reinstallPrinters() {
        printerService.removeAllPrinters();
        printerService.createPrinter();
    }
}
