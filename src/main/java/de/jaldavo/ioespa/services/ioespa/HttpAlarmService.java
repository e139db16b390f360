/*
 * Sends alarms and heartbeats to an HTTP endpoint built from the configured host and the MQTT
 * config's id, authorised with the MQTT config's Authorization value. Alarms are encrypted and
 * POSTed; any failure on the way sends the unencrypted JSON over MQTT instead, so handleAlarm
 * reports no error to its caller. Heartbeats are HEAD requests whose failures reach the caller as
 * FE2HttpException. One OkHttp client is built in the constructor and reused for every call.
 */
package de.jaldavo.ioespa.services.ioespa;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.HttpAlarmConfig;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.mqtt.ESubTopic;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.FE2HttpException;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;
import de.jaldavo.ioespa.services.encryption.EncryptionService;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("espa")
public class HttpAlarmService {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final int CONNECT_TIMEOUT_IN_S = 30;
    public static final int READ_WRITE_TIMEOUT_IN_S = 10;
    /**
     * Number of random letters and digits at the front of each X-Heartbeat-ID.
     */
    public static final int HERATBEAT_ID_LENGTH = 32;

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final HttpAlarmConfigService configService;
    private final MqttService mqttService;
    private final EncryptionService encryptionService;
    private final OkHttpClient client;
    /**
     * Read once at construction; id and Authorization come from here, while the host is read from
     * the HTTP config on each call.
     */
    private final MqttConfig mqttConfig;

    public HttpAlarmService(HttpAlarmConfigService configService, ConfigHolder configHolder, MqttService mqttService, EncryptionService encryptionService) {
        this.configService = configService;
        this.mqttService = mqttService;
        this.encryptionService = encryptionService;
        this.mqttConfig = configHolder.getMqttConfig();

        // Connect may take up to 30 s and each read or write up to 10 s; retryOnConnectionFailure
        // lets OkHttp retry some connection-level failures on its own.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_IN_S, TimeUnit.SECONDS)
                .readTimeout(READ_WRITE_TIMEOUT_IN_S, TimeUnit.SECONDS)
                .writeTimeout(READ_WRITE_TIMEOUT_IN_S, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);

        // HTTPS with OkHttp's defaults: the JVM's trusted CAs and a hostname check
        this.client = builder.build();
    }

    public boolean isActive() {
        // HTTP counts as active whenever the host is non-blank; a null, empty or whitespace-only
        // host means MQTT only.
        return StringUtils.isNotBlank(this.configService.getHttpAlarmConfig().getHost());
    }

    public void handleAlarm(String message, long count) {
        this.logger.info("Verschicke Alarm via HTTP...");
        HttpAlarmConfig config = this.configService.getHttpAlarmConfig();
        String host = config.getHost();
        String alarmUrl = String.format("%s/rest/external/ioespa/%s/alarm", host, mqttConfig.getId());

        Response response = null;
        try {
            this.logger.debug("> {}", message);
            String payload = encryptionService.encrypt(message);
            this.logger.debug("> {}", payload);

            Request request = new Request.Builder()
                    .url(alarmUrl)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", this.mqttConfig.getAuthorization())
                    .addHeader("X-Alarm-ID", String.valueOf(count))
                    .post(RequestBody.create(payload, JSON))
                    .build();

            Call call = this.client.newCall(request);
            response = call.execute();

            // isSuccessful means a 2xx code; any other code throws, and the catch below treats it
            // like a network error.
            if(!response.isSuccessful()) {
                this.logger.warn("Fehler beim Versand des Alarms via HTTP POST an {} ({}:{})", alarmUrl, response.code(), response.message());
                throw new FE2HttpException (String.format("Fehler beim Versand des Alarms via HTTP POST: %s", response.message()));
            }
            this.logger.debug("Alarm erfolgreich via HTTP POST versendet");

        } catch (Exception e) {
            // Encryption, URL and network errors all end here, so the alarm goes out over MQTT as
            // the JSON from before encryption.
            recover(e, message);
        } finally {
            // Closing the response releases its connection to the client; response stays null when
            // execute threw.
            if(response != null) {
                response.close();
            }
        }
    }

    /**
     * Fallback that sends the alarm via MQTT.
     *
     * @param e       Thrown Exception
     * @param message the message
     */
    public void recover(Exception e, String message) {
        this.logger.warn("Fehler beim Versand des Alarms via HTTP, verwende MQTT");
        this.logger.trace(e.getLocalizedMessage(), e);
        // Uses the same Alarm subtopic as AlarmService's direct MQTT path.
        this.mqttService.handleAlarm(message, ESubTopic.Alarm);
    }

    public void handleHeartbeat() throws FE2HttpException {
        HttpAlarmConfig config = this.configService.getHttpAlarmConfig();
        String host = config.getHost();
        String heartbeatUrl = String.format("%s/rest/external/ioespa/%s/heartbeat", host, mqttConfig.getId());

        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(heartbeatUrl)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", mqttConfig.getAuthorization())
                    .addHeader("X-Heartbeat-ID", RandomStringUtils.random(HERATBEAT_ID_LENGTH, true, true)
                            .concat("_").concat(Long.toString(AlarmCounter.getHeartbeat().incrementAndGet())))
                    .head()
                    .build();

            Call call = this.client.newCall(request);
            response = call.execute();

            // A non-2xx code throws a RuntimeException that the catch below wraps.
            if(!response.isSuccessful()) {
                this.logger.warn("Fehler beim Versand des Lebenszeichens via HTTP POST an ({}:{}, {})", heartbeatUrl, response.code(), response.message());
                throw new RuntimeException(String.format("Fehler beim Versand des Lebenszeichens via HTTP POST: %s",
                        response.message()));
            }
            this.logger.debug("Lebenszeichen erfolgreich via HTTP POST versendet ({}: {})", response.code(), response.message());

        } catch (Exception e) {
            // Every failure, from building the request to a non-2xx answer, is rethrown as
            // FE2HttpException with the original as cause, so callers handle just one type.
            throw new FE2HttpException(e.getLocalizedMessage(), e);
        } finally {
            if(response != null) {
                response.close();
            }
        }
    }

}
