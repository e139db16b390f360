/*
 * Reads and writes the property files under config/ that hold the MQTT settings, the app settings,
 * the setup wizard state and the credentials, and exposes the loaded state as Spring beans. No
 * copy of the wizard or app settings is kept between calls, so every update method reloads the
 * file, changes a few fields and writes the whole object back. Loading the app settings also
 * applies the stored log level to logging. When a file is missing, each loader falls back in its
 * own way: app defaults, a reset wizard config, a null MQTT config, or new credentials built from
 * the default password and written to disk.
 */
package de.jaldavo.ioespa.services.config;

import ch.qos.logback.classic.Level;

import de.jaldavo.ioespa.data.config.AppConfig;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.EWizardResponseStatus;
import de.jaldavo.ioespa.data.config.EWizardStep;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.config.SetupWizardConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.PropertyFileHelper;
import de.jaldavo.ioespa.helper.mapper.ConfigurationPropertyMapper;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;
import de.jaldavo.ioespa.services.encryption.EncryptionService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationService {

  /**
   * Used when the app settings file or its numberSavedFiles key is missing, and on factory reset.
   */
  public static final long DEFAULT_NUMBER_SAVED_FILES = 100L;
  /**
   * Used when the app settings file or its cleaningInterval key is missing, and on factory reset.
   */
  public static final long DEFAULT_CLEANING_INTERVAL = 0L;
  private final EncryptionService encryptionService;
  private final Logger logger = LoggerHelper.getLogger(getClass());

  public ConfigurationService(@Lazy EncryptionService encryptionService) {
    this.encryptionService = encryptionService;
  }

  /**
   * Relative paths, so they resolve against the process working directory.
   */
  public static final File PROPERTY_FILE = new File("config/config.properties");
  public static final File APP_PROPERTY_FILE = new File("config/app_config.properties");
  public static final File SETUP_WIZARD_PROPERTY_FILE = new File(
      "config/setup_wizard.properties");
  public static final File CREDENTIALS_FILE = new File("config/credentials.properties");

  /**
   * Injected from the Spring environment and used to build the credentials whenever the
   * credentials file is absent.
   */
  @Value("${defaultPassword}")
  private String defaultPassword;

  /**
   * Loads all three files at startup. The MQTT part is null when config.properties is absent, and
   * loading the app settings also sets the log level as a side effect.
   */
  @Bean
  public ConfigHolder loadConfig() {
    MqttConfig config = loadConfigFromFile();
    AppConfig appConfig = loadAppConfig();
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    return new ConfigHolder(config, appConfig, setupWizardConfig);
  }

  /**
   * A missing file gives all defaults, and a present file falls back per missing key to the same
   * defaults. Long.parseLong throws NumberFormatException on non-numeric values, and
   * Boolean.parseBoolean gives false for anything but "true" in any case. Example: a file holding
   * only duplexOn=yes yields duplexOn false, cleaningInterval 0, numberSavedFiles 100 and DEBUG.
   */
  public AppConfig loadAppConfig() {
    AppConfig config = new AppConfig();

    Optional<Properties> opt = PropertyFileHelper.loadProperties(APP_PROPERTY_FILE);
    if (opt.isEmpty()) {
      config.setCleaningInterval(DEFAULT_CLEANING_INTERVAL);
      config.setNumberSavedFiles(DEFAULT_NUMBER_SAVED_FILES);
      config.setUpdatedNow(false);
      config.setLogLevelStr("DEBUG");
      config.setDuplexOn(true);
    } else {
      String cleaningInterval = opt.get().getProperty("cleaningInterval",
        Long.toString(DEFAULT_CLEANING_INTERVAL));
      String numberSavedFiles = opt.get().getProperty("numberSavedFiles",
        Long.toString(DEFAULT_NUMBER_SAVED_FILES));
      String logLevel = opt.get().getProperty("logLevelStr", "DEBUG");
      config.setUpdatedNow(Boolean.parseBoolean(opt.get().getProperty("updatedNow", "false")));
      config.setDuplexOn(
        Boolean.parseBoolean(opt.get().getProperty("duplexOn", String.valueOf(true))));
      config.setLogLevelStr(logLevel);
      config.setCleaningInterval(Long.parseLong(cleaningInterval));
      config.setNumberSavedFiles(Long.parseLong(numberSavedFiles));
    }
    // Runs on every load, so any caller of loadAppConfig also resets the live log level to the
    // stored one.
    changeLogLevel(config.getLogLevelStr());
    return config;
  }

  /**
   * The level is applied through LoggerHelper, then read back from the root logger and logged, so
   * the log shows the level actually in effect. The cast needs Logback as the SLF4J backend or it
   * throws ClassCastException.
   */
  public void changeLogLevel(String logLevelStr) {
    ch.qos.logback.classic.Logger rootLogger =
        (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

    logger.info("Ändere Log-Level auf: {}", logLevelStr);
    LoggerHelper.updateLogLevel(logLevelStr);

    Level compareLevel = rootLogger.getLevel();
    logger.info("Log-Level is: {}", compareLevel);
  }

  /**
   * The reset config built for a missing file is not written here. It reaches disk only when a
   * caller stores it.
   */
  public SetupWizardConfig loadAppSetupWizard() {
    SetupWizardConfig config = new SetupWizardConfig();
    Optional<Properties> opt = PropertyFileHelper.loadProperties(SETUP_WIZARD_PROPERTY_FILE);
    if (opt.isPresent()) {
      return SetupWizardConfig.fromProperties(opt.get());
    }
    config.reset();
    return config;
  }

  /**
   * If the file is absent, credentials are built from defaultPassword and written at once, so
   * later starts and saveZipPassword read them back from the file.
   */
  @Bean
  public IOCredentials loadCredentials() {
    Optional<Properties> opt = PropertyFileHelper.loadProperties(CREDENTIALS_FILE);
    if (opt.isPresent()) {
      return new IOCredentials(opt.get());
    }
    logger.info("credentials.properties wurde nicht gefunden und wird erzeugt");

    IOCredentials credentials = new IOCredentials(defaultPassword);
    PropertyFileHelper.storeInFile(credentials, CREDENTIALS_FILE);

    return credentials;
  }

  /**
   * The MQTT settings are written to config.properties first, then the private and public keys
   * they carry are passed to the encryption service.
   */
  public void saveConfigToFile(MqttConfig mqttConfig) {
    PropertyFileHelper.storeInFile(mqttConfig, PROPERTY_FILE);
    encryptionService.savePrivatePublicKey(mqttConfig.getPrivateKey(), mqttConfig.getPublicKey());
  }

  /**
   * A null password is ignored, and others are trimmed, so " abc " is stored as "abc". The
   * existing credentials are loaded first so their other fields survive the rewrite. Without a
   * file, a new object from defaultPassword is used.
   */
  public void saveZipPassword(String password) {
    if (password == null) {
      return;
    }
    password = password.trim();
    Optional<Properties> opt = PropertyFileHelper.loadProperties(CREDENTIALS_FILE);
    IOCredentials credentials = opt.map(IOCredentials::new)
        .orElseGet(() -> new IOCredentials(defaultPassword));

    credentials.setZipPassword(password);
    PropertyFileHelper.storeInFile(credentials, CREDENTIALS_FILE);
  }

  public MqttConfig loadConfigFromFile() {
    Optional<Properties> opt = PropertyFileHelper.loadProperties(PROPERTY_FILE);
    // Returns null rather than an Optional when config.properties is absent, so callers must check
    // for null.
    return opt.map(ConfigurationPropertyMapper::map).orElse(null);
  }

  /**
   * Takes the first interface, in enumeration order, whose hardware address is non-null. Returns
   * its bytes as uppercase hex without separators, or empty if none has one or enumeration throws
   * SocketException.
   */
  public Optional<String> getMacAdress() {
    byte[] mac = null;
    try {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface network = networkInterfaces.nextElement();
        mac = network.getHardwareAddress();
        if (mac != null) {
          break;
        }
      }

      String[] hexadecimal = new String[0];
      if (mac != null) {
        hexadecimal = new String[mac.length];
        for (int i = 0; i < mac.length; ++i) {
          // %02X on a byte prints its unsigned value as two digits, e.g. 0x0A gives "0A" and
          // (byte) -1 gives "FF".
          hexadecimal[i] = String.format("%02X", mac[i]);
        }
        logger.debug("MAC-Adresse gefunden");

        return Optional.of(String.join("", hexadecimal));
      } else {
        logger.error("Es konnte kein Interface mit MAC-Adresse gefunden werden");
      }
    } catch (SocketException e) {
      logger.error("Es konnte kein Interface mit MAC-Adresse gefunden werden", e);
    }
    return Optional.empty();
  }

  /**
   * Deletes the three files and ignores the delete results, which the annotation accepts. The app
   * settings file is rewritten with defaults instead, and the next load of each deleted file falls
   * back as in its loader.
   */
  @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
  public void resetToFactoryDefaults() {
    SETUP_WIZARD_PROPERTY_FILE.delete();
    PROPERTY_FILE.delete();
    CREDENTIALS_FILE.delete();
    updateAppConfig(DEFAULT_NUMBER_SAVED_FILES, DEFAULT_CLEANING_INTERVAL, "DEBUG", true);
  }

  /**
   * Builds a new AppConfig rather than loading the file, so fields not passed in, such as
   * updatedNow, take the value a new AppConfig holds. The log level is applied before the file is
   * written.
   */
  public void updateAppConfig(Long numberSavedFiles, Long cleaningInterval, String logLevel,
      boolean duplexOn) {
    AppConfig appConfig = new AppConfig();
    appConfig.setNumberSavedFiles(numberSavedFiles);
    appConfig.setCleaningInterval(cleaningInterval);
    appConfig.setLogLevelStr(logLevel);
    appConfig.setDuplexOn(duplexOn);
    changeLogLevel(logLevel);
    PropertyFileHelper.storeInFile(appConfig, APP_PROPERTY_FILE);
  }

  /**
   * Same read-modify-write on the wizard file as the other wizard updates: reload, set the local
   * printing result and the next step, store.
   */
  public void updateAppSetupWizardLocalPrinting(boolean localPrintingOk, String message,
      int nextStep) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setLocalPrintingOk(localPrintingOk);
    setupWizardConfig.setLocalPrintingMessage(message);
    setupWizardConfig.setStep(nextStep);
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  public void updateAppSetupWizardMqtt(Boolean mqttOk, String message, int nextStep) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setMqttOk(mqttOk);
    setupWizardConfig.setMqttMessage(message);
    setupWizardConfig.setStep(nextStep);
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  /**
   * Unlike the overload above, this one leaves the stored step unchanged.
   */
  public void updateAppSetupWizardMqtt(Boolean mqttOk, String message) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setMqttOk(mqttOk);
    setupWizardConfig.setMqttMessage(message);
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  public void updateAppSetupWizardFe2Printing(Long time, Boolean fe2Printing, String message,
      int nextStep) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setFe2PrintingOk(fe2Printing);
    setupWizardConfig.setFe2PrintingMessage(message);
    setupWizardConfig.setFe2PrintingAlarmSendingTime(time);
    setupWizardConfig.setStep(nextStep);
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  public void updateAppSetupWizardConfiguration(Boolean configurationOk, String message,
      int nextStep) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setConfigurationOk(configurationOk);
    setupWizardConfig.setConfigurationMessage(message);
    setupWizardConfig.setStep(nextStep);
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  public void updateAppSetupWizardPassword(Boolean passwordOk, String message, int nextStep) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setPasswordOk(passwordOk);
    setupWizardConfig.setPasswordMessage(message);
    setupWizardConfig.setStep(nextStep);
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  public void updateAppSetupWizardStep(int nextStep) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setStep(nextStep);
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  /**
   * Sets the step to FINISHED and the finish flag. It also switches logging to INFO, and that app
   * settings write happens before the wizard file is stored.
   */
  public void updateAppSetupWizardFinish() {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setStep(EWizardStep.FINISHED.getStep());
    setupWizardConfig.setFinish(true);
    updateLogsWizardFinish();
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  /**
   * loadAppConfig first applies the stored level, then INFO is applied and saved, so INFO stays in
   * effect after restart.
   */
  public void updateLogsWizardFinish() {
    AppConfig appConfig = loadAppConfig();
    appConfig.setLogLevelStr("INFO");
    changeLogLevel("INFO");
    PropertyFileHelper.storeInFile(appConfig, APP_PROPERTY_FILE);
  }

  /**
   * Stores the enum names as strings, so Ok is stored as "Ok". A null parsed or printed argument
   * throws NullPointerException.
   */
  public void updateAppSetupWizardFe2PrintingAlarm(String error, EWizardResponseStatus parsed,
      EWizardResponseStatus printed) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setFe2PrintingAlarmError(error);
    setupWizardConfig.setFe2PrintingAlarmParsed(parsed.name());
    setupWizardConfig.setFe2PrintingAlarmPrinting(printed.name());
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  public void updateAppSetupWizardFe2PrintingAlarmReceived(String error,
      EWizardResponseStatus received) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setFe2PrintingAlarmError(error);
    setupWizardConfig.setFe2PrintingAlarmReceived(received.name());
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  /**
   * Marks the alarm as received Ok but leaves any stored alarm error as it was.
   */
  public void updateAppSetupWizardFe2PrintingAlarmReceived() {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setFe2PrintingAlarmReceived(EWizardResponseStatus.Ok.name());
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  /**
   * The message is chosen from the password-ok flag just set from validatePass.isValid(). Each
   * single rule result is copied too, so the wizard can show which rule failed.
   */
  public void updateAppSetupWizardPassword(PasswordValidator validatePass, int step) {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setPasswordOk(validatePass.isValid());
    setupWizardConfig.setPasswordMessage(setupWizardConfig.isPasswordOk() ? "Passwort erfolgreich geändert" : "Falsches Passwort");
    setupWizardConfig.setPassHasCapital(validatePass.isHasCapital());
    setupWizardConfig.setPassHasDigit(validatePass.isHasDigit());
    setupWizardConfig.setPassHasLowerCase(validatePass.isHasLowerCase());
    setupWizardConfig.setPassLengthOk(validatePass.isLengthOk());
    setupWizardConfig.setPassNotEmpty(validatePass.isNotEmpty());
    setupWizardConfig.setPassEquals(validatePass.isPassEquals());
    setupWizardConfig.setStep(step);
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  /**
   * Resets every FE2 printing field to empty, false, Unknown or 0 without touching the step.
   */
  public void updateAppSetupWizardCleanFe2Printing() {
    SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
    setupWizardConfig.setFe2PrintingAlarmError("");
    setupWizardConfig.setFe2PrintingOk(false);
    setupWizardConfig.setFe2PrintingMessage("");
    setupWizardConfig.setFe2PrintingAlarmReceived(EWizardResponseStatus.Unknown.name());
    setupWizardConfig.setFe2PrintingAlarmParsed(EWizardResponseStatus.Unknown.name());
    setupWizardConfig.setFe2PrintingAlarmPrinting(EWizardResponseStatus.Unknown.name());
    setupWizardConfig.setFe2PrintingAlarmSendingTime(0L);
    PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
  }

  /**
   * Only updatedNow changes, and the other fields keep their stored values. loadAppConfig has
   * already applied the stored log level, so the extra changeLogLevel call sets the same level
   * again.
   */
  public void updatingStarted(boolean updatingStarted) {
    AppConfig appConfig = loadAppConfig();
    appConfig.setUpdatedNow(updatingStarted);
    changeLogLevel(appConfig.getLogLevelStr());
    PropertyFileHelper.storeInFile(appConfig, APP_PROPERTY_FILE);
  }
}
