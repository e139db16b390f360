/*
 * Connects a main MQTT client, and optionally a fallback client, while the bean is constructed. It
 * publishes JSON heartbeats and encrypted messages through the main client only. When the app is
 * IOPrint, it also subscribes both clients to the base topic to receive alarm requests. Each
 * incoming message is parsed for an alarm id, deduplicated through a static one-hour cache, and
 * handed to AlarmService on a new thread; the result is published back on the IOPrintResponse
 * subtopic. Connection state, the last init error and the subscription flag are kept in fields
 * that status callers read, and stop closes both clients when the context shuts down.
 */
package de.jaldavo.ioespa.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import de.jaldavo.firemergency.ioespa.config.IOEspaMqttHeartbeat;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintEncryptedRequest;
import de.jaldavo.firemergency.ioprint.responses.IOPrintResponse;
import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.EWizardResponseStatus;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.mqtt.ESubTopic;
import de.jaldavo.ioespa.data.printing.IOPrintInfo;
import de.jaldavo.ioespa.data.printing.JobInfo;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.IOEspaMqttException;
import de.jaldavo.ioespa.rest.responses.ioprint.UpdaterPrinterStatusResponse;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.encryption.EncryptionService;
import de.jaldavo.ioespa.services.ioprint.AlarmService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * MQTT Dienst. Sendet Heartbeats und Alarme und empfängt Alarmnachrichten
 */
@Component
public class MqttService {
    /**
     * Null when no MQTT configuration exists; the constructor then skips init, so client and
     * clientFallback stay null.
     */
    private final MqttConfig config;
    private final LedService ledService;
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final EncryptionService encryptionService;
    private final TimeService timeService;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final AppInfoService appInfoService;
    /**
     * Main client, created in initMqttClient; it stays null when MQTT is inactive or the
     * configuration is missing. Heartbeats and alarm messages are published only through this
     * client.
     */
    private MqttClient client;
    /**
     * Fallback client with the same client id as the main one; it stays null unless a fallback
     * server is configured. It is only subscribed and unsubscribed and is never used for
     * publishing.
     */
    private MqttClient clientFallback;
    /**
     * Last error from initMqttClient, reset to null at the start of each call; for a host lookup
     * failure it holds a readable "no connection" text instead of the raw exception message.
     */
    private String mqttErrorMsg;
    private final ConfigurationService configurationService;
    /**
     * Static, so it is shared by every instance. It maps an alarm id to the hash of the first
     * payload seen with it. Entries expire one hour after writing, so a repeated id is dropped
     * within that hour and processed again after it.
     */
    private final static Cache<String, Integer> ALARM_CACHE = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build();
    /**
     * Set to true only when connectComplete subscribes the main client; cleared when that fails,
     * when the app is not IOPrint, or after a successful unsubscribe.
     */
    private boolean isSubscriber;

    public MqttService(ConfigHolder configHolder, TimeService timeService, LedService ledService, EncryptionService encryptionService, AppInfoService appInfoService, ConfigurationService configurationService) {
        this.config = configHolder.getMqttConfig();
        this.ledService = ledService;
        this.encryptionService = encryptionService;
        this.timeService = timeService;
        this.appInfoService = appInfoService;
        this.configurationService = configurationService;

        // Without configuration the setup wizard records the MQTT step as failed and no client is
        // created. Otherwise both clients are created and connected inside the constructor, and
        // MqttClient.connect blocks, so bean creation waits for the connects.
        if (config == null) {
            logger.warn("Keine Konfiguration gefunden, Mqtt-Dienst wird nicht vollständig gestartet.");
            configurationService.updateAppSetupWizardMqtt(false, "Keine Konfiguration gefunden, Mqtt-Dienst wird nicht vollständig gestartet.");
            return;
        }
        init();
    }

    public boolean isSubscriber() {
        return isSubscriber;
    }

    /**
     * Unsubscribing To Mqtt Topic
     */
    public void unsubscribe() {
        // Acts only for the IOPrint app with a base topic and a connected main client. The
        // fallback is unsubscribed only inside this same condition, so while the main client is
        // disconnected the fallback keeps its subscription.
        if (client != null && StringUtils.isNotBlank(config.getMqttBaseTopic()) && isConnected() &&  EAppName.IOPrint.equals(appInfoService.getAppName())) {
            try {
                client.unsubscribe(config.getMqttBaseTopic());
                // Cleared only after the main unsubscribe succeeds; on failure the flag keeps its
                // previous value.
                isSubscriber = false;
                logger.info("Successfully unsubscribed from the topic {}", config.getMqttBaseTopic());
            } catch (MqttException e) {
                logger.warn("Failed to unsubscribe from topic {}", config.getMqttBaseTopic());
            }

            if (clientFallback != null) {
                try {
                    clientFallback.unsubscribe(config.getMqttBaseTopic());
                    logger.info("Fallback successfully unsubscribed from the topic {}", config.getMqttBaseTopic());
                } catch (MqttException e) {
                    logger.warn("Fallback failed to unsubscribe from topic {}", config.getMqttBaseTopic());
                }
            }
        }
    }

    private synchronized AlarmService getAlarmService() {
        // Fetched from the static application context on every call instead of being a constructor
        // dependency.
        return IOEspaApplication.getApplicationContext().getBean(AlarmService.class);
    }

    private synchronized UpdaterPrinterStatusResponse getUpdaterPrinterStatusResponse() {
        return IOEspaApplication.getApplicationContext().getBean(UpdaterPrinterStatusResponse.class);
    }

    public boolean isConnected() {
        if (client == null) {
            return false;
        }
        return client.isConnected();
    }

    public boolean isFallbackConnected() {
        if (clientFallback == null) {
            return false;
        }
        return clientFallback.isConnected();
    }

    /**
     * Liefert die aktuelle Server-URI des Clients; null, wenn kein Client existiert
     */
    public String getUri() {
        if (client == null) {
            return null;
        }
        return client.getCurrentServerURI();
    }

    /**
     * Liefert die aktuelle Server-URI des Fallback-Clients; null, wenn kein Fallback-Client existiert
     */
    public String getFallbackUri() {
        if (clientFallback == null) {
            return null;
        }
        return clientFallback.getCurrentServerURI();
    }

    /**
     * Initialisiert den Mqtt-Dienst
     */
    private void init() {
        // One random id per start, used by both main and fallback client.
        String clientId = UUID.randomUUID().toString();
        logger.info("Verbinde mit Client-ID:{}", clientId);
        // The main client is set up first; its MqttException is caught inside initMqttClient, so
        // the fallback is still attempted when the main connect fails.
        initMqttClient(clientId);
        initFallback(clientId);
    }
    /**
     * Initialisiert den Haupt-Mqtt-Client
     */
    private void initMqttClient(String clientId) {
        mqttErrorMsg = null;
        // An inactive configuration is reported both in mqttErrorMsg and to the setup wizard, and
        // no client is created.
        if (!config.isMqttActive()) {
            logger.warn("MQTT nicht aktiv");
            mqttErrorMsg = "MQTT nicht aktiv. Konfiguration prüfen";
            configurationService.updateAppSetupWizardMqtt(false, "MQTT nicht aktiv. Konfiguration prüfen");
            return;
        }

        try {
            String url1 = String.format("%s:%s", config.getMqttServer1(), config.getMqttPort1());


            // Both clients persist in-flight messages under the same relative "mqtt" directory.
            client = new MqttClient(url1, clientId, new MqttDefaultFilePersistence("mqtt"));
            MqttConnectOptions connectOptions = new MqttConnectOptions();

            // The second server is added only when its host is non-blank and its port is not -1.
            // Paho tries the URIs in the given order, so url1 is preferred on each connect.
            if (StringUtils.isNotBlank(config.getMqttServer2()) && config.getMqttPort2() != -1) {
                var url2 = String.format("%s:%s", config.getMqttServer2(), config.getMqttPort2());
                connectOptions.setServerURIs(new String[] { url1,  url2});
            } else {
                connectOptions.setServerURIs(new String[] { url1});
            }

            connectOptions.setUserName(config.getMqttUsername());
            // A blank password leaves the password unset, so only the username is sent.
            if (StringUtils.isNotBlank(config.getMqttPassword())) {
                connectOptions.setPassword(config.getMqttPassword().toCharArray());
            }
            connectOptions.setCleanSession(true);
            // With automatic reconnect, Paho calls connectComplete again after every reconnect.
            // That call restores the subscriptions that a clean session drops.
            connectOptions.setAutomaticReconnect(true);

            // A failing SSL setup is only logged; the connect then goes ahead without the custom
            // trust store.
            try {
                SSLSocketFactory socketFactory = getSocketFactory();
                connectOptions.setSocketFactory(socketFactory);
            } catch (Exception e) {
                logger.error("Could not init SSL Factory", e);
            }
            // The callback is registered before connect, so connectComplete for the very first
            // connection already subscribes.
            client.setCallback(new MqttCallbackHandler());
            client.connect(connectOptions);
            // The LED is turned on only after connect returned without an exception.
            ledService.setMqttLed(true);
        } catch (MqttException e) {
            logger.error("Fehler beim Initialisieren des Mqtt-Clients", e);
            ledService.setMqttLed(false);

            Throwable cause = e.getCause();

            String localizedMessage = e.getLocalizedMessage();
            // A DNS failure arrives as the cause of the MqttException; it is turned into a host
            // message for mqttErrorMsg only. The wizard below still receives the raw exception
            // text.
            if(cause instanceof UnknownHostException){
                localizedMessage = "Keine Verbindung mit dem Host "+cause.getLocalizedMessage();
            }

            this.mqttErrorMsg = localizedMessage;
            configurationService.updateAppSetupWizardMqtt(false, "Fehler beim Initialisieren des Mqtt-Clients. "+e.getLocalizedMessage());
        }
    }

    /**
     * Initialisiert den Fallback-Mqtt-Client, falls ein Fallback-Server konfiguriert ist
     */
    private void initFallback(String clientId) {

        // Runs independently of the main client's outcome; only the active flag and the fallback
        // host are checked.
        if (!config.isMqttActive()) {
            logger.warn("MQTT nicht aktiv. Fallback client not connected");
            return;
        }

        // Unlike the second main server, the fallback port is not checked before use.
        if (StringUtils.isEmpty(config.getMqttFallbackServer())) {
            logger.warn("Fallback Server not configured. Fallback client not connected");
            return;
        }

        try {
            String url = String.format("%s:%s", config.getMqttFallbackServer(), config.getMqttFallbackPort());

            clientFallback = new MqttClient(url, clientId, new MqttDefaultFilePersistence("mqtt"));
            MqttConnectOptions connectOptions = new MqttConnectOptions();

            // A single URI, so this client has no failover of its own.
            connectOptions.setServerURIs(new String[] { url});

            connectOptions.setUserName(config.getMqttUsername());
            if (StringUtils.isNotBlank(config.getMqttPassword())) {
                connectOptions.setPassword(config.getMqttPassword().toCharArray());
            }
            connectOptions.setCleanSession(true);
            connectOptions.setAutomaticReconnect(true);

            try {
                SSLSocketFactory socketFactory = getSocketFactory();
                connectOptions.setSocketFactory(socketFactory);
            } catch (Exception e) {
                logger.error("Could not init SSL Factory for Fallback ", e);
            }
            // Each client gets its own handler instance, but connectComplete acts on both fields.
            // A fallback connect or reconnect therefore also resubscribes the main client when it
            // is connected, and the reverse.
            clientFallback.setCallback(new MqttCallbackHandler());
            clientFallback.connect(connectOptions);
        } catch (MqttException e) {
            // Failure is only logged; the LED, mqttErrorMsg and the wizard are left unchanged.
            logger.error("Fallback fehler beim Initialisieren des Mqtt-Clients", e);
        }
    }

    /**
     * Trennt und schließt die Mqtt-Clients, wenn der Kontext geschlossen wird
     */
    @PreDestroy
    public void stop() {
        // Both clients are closed in turn. An exception on the main client is caught inside the
        // loop, so the fallback is still closed.
        for (MqttClient mqttClient : new MqttClient[] { client, clientFallback }) {
            if (mqttClient == null) {
                continue;
            }
            try {
                // Paho refuses to close a connected client, so disconnect must come before close.
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
            } catch (MqttException e) {
                logger.warn("Fehler beim Schließen des Mqtt-Clients", e);
            }
        }
    }

    /**
     * Schickt den Heartbeat mit Hilfe des vorher vorbereiteten Mqtt-Clients ab
     *
     * @throws IOEspaMqttException
     *             im Fehlerfall
     */
    public void handleHeartbeat() throws IOEspaMqttException, JsonProcessingException {
        // Uptime from TimeService is serialized to JSON and published without encryption, unlike
        // handleAlarm.
        var heartbeat = new IOEspaMqttHeartbeat(timeService.calculateUptime());
        var json = objectMapper.writeValueAsString(heartbeat);
        handleHeartbeat(json);
    }

    /**
     * Schickt den Heartbeat mit Hilfe des vorher vorbereiteten Mqtt-Clients ab
     *
     * @throws IOEspaMqttException
     *             im Fehlerfall
     */
    public void handleHeartbeat(String json) throws IOEspaMqttException {
        // A missing or inactive configuration is a silent skip, whereas a missing client is raised
        // to the caller as an exception.
        if (config == null) {
            logger.warn("Config ist leer");
            return;
        }
        if (!config.isMqttActive()) {
            logger.warn("MQTT ist nicht aktiv. Heartbeat wird nicht verschickt");
            return;
        }
        if (client == null) {
            logger.error("Mqtt-Client nicht initialisiert");
            throw new IOEspaMqttException("MQTT-Client does not exist");
        }

        MqttMessage mqttMessage = new MqttMessage(json.getBytes(StandardCharsets.UTF_8));
        String baseTopic = config.getMqttBaseTopic();
        // A trailing slash is added once; e.g. base "fw/st" and base "fw/st/" both give the topic
        // "fw/st/Heartbeat".
        if (!baseTopic.endsWith("/")) {
            baseTopic += "/";
        }

        String topicName = String.format("%sHeartbeat", baseTopic);

        logger.trace("Heartbeat wird auf Topic {} gesendet", topicName);
        MqttTopic topic = client.getTopic(topicName);
        try {
            topic.publish(mqttMessage);
            logger.info("Heartbeat via MQTT versendet!");
        } catch (MqttException e) {
            logger.warn("Fehler beim Publish des Heartbeats", e);
            // The publish failure is rethrown so the heartbeat caller can react; handleAlarm only
            // logs its own failures.
            throw new IOEspaMqttException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Behandelt das Absenden einer MqttMessage. Bereitet die MqttMessage vor und schickt sie ab
     */
    @SuppressFBWarnings("DM_DEFAULT_ENCODING")
    public void handleAlarm(String message, ESubTopic subTopic) {
        // No failure reaches the caller: inactive MQTT, a missing client, an encryption error or a
        // publish error is logged and the message is dropped.
        if (!config.isMqttActive()) {
            logger.warn("MQTT ist nicht aktiv. Alarm wird nicht verschickt");
            return;
        }
        if (client == null) {
            logger.error("Mqtt-Client nicht initialisiert");
            return;
        }
        logger.info("MQTT-Message:\n{}", message);

        String encrypted;
        try {
            encrypted = encryptionService.encrypt(message);
        } catch (Exception e) {
            logger.warn("Fehler beim Verschlüsseln der Nachricht, breche MQTT-Versand ab", e);
            return;
        }

        // The bytes use the platform default charset, while the heartbeat uses UTF-8.
        MqttMessage mqttMessage = new MqttMessage(encrypted.getBytes());

        String baseTopic = config.getMqttBaseTopic();
        if (!baseTopic.endsWith("/")) {
            baseTopic += "/";
        }
        // The subtopic is appended through its string form after the slash-terminated base topic.
        String topicName = String.format("%s%s", baseTopic, subTopic);
        logger.info("Nachricht wird auf Topic '{}' und Host '{}' mit Client-ID '{}' gesendet...", topicName, client.getCurrentServerURI(), client.getClientId());
        MqttTopic topic = client.getTopic(topicName);
        try {
            topic.publish(mqttMessage);
            logger.info("Alarm via MQTT versendet!");
        } catch (MqttException e) {
            logger.warn("Fehler beim Publish der MqttMessage", e);
        }
    }

    /**
     * Liefert Socketfactory, die dem mitgelieferten CA-Zertifikat vertraut
     *
     * @return Factory
     * @throws Exception im Fehlerfall
     */
    private SSLSocketFactory getSocketFactory() throws Exception {
        X509Certificate caCert = null;
        InputStream file = Thread.currentThread().getContextClassLoader().getResourceAsStream("alamosrabbitmqca.cer");

        BufferedInputStream bis = new BufferedInputStream(file);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // Each pass parses one certificate from the stream. If the resource holds several, only
        // the last one becomes the trust anchor.
        while (bis.available() > 0) {
            caCert = (X509Certificate) cf.generateCertificate(bis);
        }

        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());

        // load(null, null) creates an empty in-memory store, which must happen before entries can
        // be added.
        caKs.load(null, null);
        caKs.setCertificateEntry("ca-certificate", caCert);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");

        tmf.init(caKs);
        SSLContext context = SSLContext.getInstance("TLSv1.2");

        // No key managers are given, so the client presents no certificate of its own; null for
        // the random source selects the default one.
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    public String getMqttErrorMsg() {
        return mqttErrorMsg;
    }

    /**
     * Paho invokes these methods on its own callback thread, which blocks further message delivery
     * while a method runs. For that reason, messageArrived hands the real work to a new thread.
     */
    private final class MqttCallbackHandler implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            logger.trace("connectComplete reconnect={},  serverURI={}", reconnect, serverURI);

            // Only the IOPrint app with a base topic receives alarms; every other app just
            // publishes.
            if (StringUtils.isBlank(config.getMqttBaseTopic()) || !EAppName.IOPrint.equals(appInfoService.getAppName())) {
                isSubscriber = false;
                return;
            }
            if (isConnected()) {
                try {
                    client.subscribe(config.getMqttBaseTopic());
                    isSubscriber = true;
                    logger.info("Successfully subscribed to topic {}", config.getMqttBaseTopic());
                } catch (Exception e) {
                    isSubscriber = false;
                    logger.error("MQTT error ", e);
                }
            } else {
                isSubscriber = false;
                logger.info("Mqtt connection not subscribed to topic {}", config.getMqttBaseTopic());
            }

            // Checked independently of the main client, so the fallback subscribes even if the
            // main subscribe failed.
            if (isFallbackConnected()) {
                try {
                    clientFallback.subscribe(config.getMqttBaseTopic());
                    logger.info("Fallback successfully subscribed to topic {}", config.getMqttBaseTopic());
                } catch (MqttException e) {
                    logger.error("Fallback MQTT error ", e);
                }
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            logger.trace("connectionLost", cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            logger.info("messageArrived topic={}, messageId={}, messageHash={}", topic, message.getId(), message.hashCode());
            // Null when the payload is not valid JSON or does not map to the request type; such
            // messages are dropped.
            var alarmId = getAlarmId(message.getPayload());
            if (alarmId == null) {
                logger.info("Arrived message {} has no alarmId or was broken", message.getId());
                return;
            }
            // putIfAbsent on the map view is atomic, so when the main and fallback clients deliver
            // the same alarm id, only one call gets null back and processes it. The stored payload
            // hash serves only to log whether the duplicate had identical content.
            var cachedPayloadHash = ALARM_CACHE.asMap().putIfAbsent(alarmId,  Arrays.hashCode(message.getPayload()));
            if (cachedPayloadHash != null) {
                logger.info("message with id {} is duplicate and will be skipped. Messages HashCodes is equal {}", alarmId, Arrays.hashCode(message.getPayload()) == cachedPayloadHash);
                return;
            }
            logger.info("New message with alarmId {} arrived", alarmId);
            // Each accepted alarm gets its own new, unpooled thread, so the Paho callback thread
            // returns at once.
            new Thread(() -> alarm(message, alarmId)).start();
        }

        private void alarm(MqttMessage message, String alarmId) {
            logger.info("Message {} processing has started in {} ... ", alarmId, Thread.currentThread().getName());
            // The MQTT message id, the alarm id and the raw payload go to AlarmService, and its
            // result is published immediately as an encrypted IOPrintResponse.
            IOPrintInfo ioPrintResponse = getAlarmService().alarm(message.getId(), alarmId, message.getPayload());
            Map<String, JobInfo> printersJobInfo = ioPrintResponse.getPrintersJobInfo();
            handleAlarm(objectMapper.valueToTree(ioPrintResponse).toString(), ESubTopic.IOPrintResponse);
            if (printersJobInfo != null) {
                var updaterPrinterStatusResponse = getUpdaterPrinterStatusResponse();
                // If the updater reports pending jobs, one delayed status check follows after a
                // minute. Its result is published as a second response for the same alarm.
                if (updaterPrinterStatusResponse.shouldBeUpdated(printersJobInfo)) {
                    try {
                        logger.info("The alarm has pending print jobs. Attempting to update printer job status after {} minutes.", 1);
                        // Only this alarm's own thread sleeps; other alarms and the callback
                        // thread continue.
                        TimeUnit.MINUTES.sleep(1);
                        IOPrintResponse ioPrintUpdateResponse = updaterPrinterStatusResponse.updateJobStatus(ioPrintResponse.getId(), printersJobInfo, ioPrintResponse.isSaved());
                        logger.info("Printing statuses for job {} updated successfully.", ioPrintResponse.getId());
                        handleAlarm(objectMapper.valueToTree(ioPrintUpdateResponse).toString(), ESubTopic.IOPrintResponse);
                    } catch (InterruptedException e) {
                        // When interrupted during the wait, no update is fetched and no second
                        // response is sent.
                        logger.warn("error of get alarm printing info", e);
                    }
                }
            }
            logger.info("Message {} processing has ended in {} ... ", alarmId, Thread.currentThread().getName());
        }

        private String getAlarmId(byte[] payload) {
            try {
                // readTree failures raise IOException, and a JSON that does not fit
                // AlarmPrintEncryptedRequest raises IllegalArgumentException from convertValue;
                // both lead to null.
                JsonNode jsonNode = objectMapper.readTree(payload);

                AlarmPrintEncryptedRequest encryptedRequest = objectMapper.convertValue(jsonNode, AlarmPrintEncryptedRequest.class);
                return encryptedRequest.getId();
            } catch (IOException | IllegalArgumentException e) {
                logger.error("Alarm parsing id error", e);
                // The failure is recorded in the wizard only while setup is unfinished; afterwards
                // it is just logged.
                if (!configurationService.loadAppSetupWizard().isFinish()) {
                    configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm parsing id error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
                }
                return null;
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            logger.trace("deliveryComplete");
        }
    }
}
