package de.jaldavo.ioespa;

import com.alamos.security.EncryptionController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.jaldavo.firemergency.ioprint.requests.AlarmPrintDecrypted;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintEncryptedRequest;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.PropertyFileHelper;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.util.FileSystemUtils;

/**
 * FE2's side in the tests: its key pair and the device's, the device's configuration and what FE2 encrypts and reads.
 * Needs the stand-in MQTT broker (stubs/mqtt/mosquitto.conf): the device connects by TLS on 8883, the test on 1883.
 */
public final class Fe2 {

	public static final ObjectMapper MAPPER = new ObjectMapper();
	private static final EncryptionController CRYPTO = EncryptionController.getInstance();

	public final MqttConfig config = new MqttConfig();
	private final String[] fe2Keys;
	private final String[] deviceKeys;

	public Fe2(String baseTopic) throws Exception {
		// Fresh pairs per instance, index 0 private and 1 public: FE2's pair and the device's
		// pair.
		fe2Keys = EncryptionController.generateKeyPair();
		deviceKeys = EncryptionController.generateKeyPair();
		config.setMqttServer1("ssl://localhost");
		config.setMqttPort1(8883);
		config.setMqttBaseTopic(baseTopic);
		config.setId("test");
		config.setAuthorization("secret");
		config.setPrivateKey(deviceKeys[0]);
		config.setPublicKey(deviceKeys[1]);
		// The device encrypts for FE2's public key, so decrypt below needs fe2Keys.
		config.setPublicKeyReceiver(fe2Keys[1]);
	}

	/** Clears what an earlier test left in config/ and stores this device configuration */
	public void install() {
		// Removes every file under config/, including espa.properties and credentials written by
		// other tests.
		FileSystemUtils.deleteRecursively(new File("config"));
		PropertyFileHelper.storeInFile(config, ConfigurationService.PROPERTY_FILE);
	}

	/** The configuration string that FE2 makes for the device */
	public String configString(String zipPassword) throws Exception {
		// JSON of the MQTT settings plus zipPassword, then Base64, the form /configString reads in
		// "content".
		ObjectNode node = MAPPER.valueToTree(config);
		return Base64.getEncoder().encodeToString(MAPPER.writeValueAsBytes(node.put("zipPassword", zipPassword)));
	}

	/** Reads what the device sent to FE2 */
	public String decrypt(byte[] payload) throws Exception {
		AlarmPrintEncryptedRequest envelope = MAPPER.readValue(payload, AlarmPrintEncryptedRequest.class);
		// The signature is checked against the device's public key before anything is decrypted. A
		// mismatch throws.
		if (!CRYPTO.verifySignature(envelope.getEncryptedMessage().getEncryptedMessage(), envelope.getSignature(), deviceKeys[1])) {
			throw new IllegalStateException("signature of the device does not match");
		}
		// The envelope's password field is itself a JSON SymmetricEncryptionResult, opened with
		// fe2Keys[1]. The message is then opened with the password it yields.
		String password = CRYPTO.decryptSymmetric(MAPPER.readValue(envelope.getPassword(), SymmetricEncryptionResult.class), fe2Keys[1]);
		return CRYPTO.decryptSymmetric(envelope.getEncryptedMessage(), password);
	}

	/** An IOprint alarm as FE2 sends it, signed with FE2's key or, for signedByFe2 false, with another one */
	public byte[] alarm(String id, ZonedDateTime time, byte[] pdf, boolean signedByFe2) throws Exception {
		AlarmPrintDecrypted alarmPrint = new AlarmPrintDecrypted();
		alarmPrint.setPdf(Base64.getEncoder().encodeToString(pdf));
		// A new random password for each alarm.
		String password = UUID.randomUUID().toString();
		AlarmPrintEncryptedRequest request = new AlarmPrintEncryptedRequest();
		request.setId(id);
		// The offset pattern "x" gives hours and, only if not zero, minutes, e.g. "+01" or
		// "+0530".
		request.setTimestamp(time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss x")));
		request.setEncryptedMessage(CRYPTO.encryptSymmetric(MAPPER.writeValueAsString(alarmPrint), password));
		request.setPassword(MAPPER.writeValueAsString(CRYPTO.encryptSymmetric(password, deviceKeys[1])));
		// With signedByFe2 false, a freshly made foreign pair signs, so the device's check against
		// FE2's key must fail.
		String[] signingKeys = signedByFe2 ? fe2Keys : EncryptionController.generateKeyPair();
		// The controller is one shared instance with mutable keys. The device's keys are put back
		// before the lock is released.
		synchronized (CRYPTO) {
			// the program in this JVM keeps the device's keys in the same controller
			CRYPTO.setKeys(signingKeys[0], signingKeys[1]);
			request.setSignature(CRYPTO.sign(request.getEncryptedMessage().getEncryptedMessage()));
			CRYPTO.setKeys(deviceKeys[0], deviceKeys[1]);
		}
		return MAPPER.writeValueAsBytes(request);
	}

	/** A client of the broker that puts every message on the topic into the queue */
	public static MqttClient subscribe(String topic, BlockingQueue<byte[]> messages) throws Exception {
		// A random client id, because a broker drops a connected client when another connects with
		// the same id.
		MqttClient client = new MqttClient("tcp://localhost:1883", "fe2-test-" + UUID.randomUUID(), new MemoryPersistence());
		client.connect();
		// Runs on Paho's callback thread, so the queue must be thread-safe.
		client.subscribe(topic, (t, message) -> messages.add(message.getPayload()));
		return client;
	}

	/** GET on a page that restarts the program; returns once the new context runs and the closed one had 5 s to end its threads */
	public static ApplicationContext restart(String path) throws Exception {
		// Taken before the request, so the loop can tell when the context has been replaced.
		ApplicationContext closing = IOEspaApplication.getApplicationContext();
		get(path);
		// Waits at most 600 × 100 ms = 60 s. If no new context appears, the old one is returned.
		for (int i = 0; i < 600 && IOEspaApplication.getApplicationContext() == closing; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(5000);
		return IOEspaApplication.getApplicationContext();
	}

	/** Threads of executors and MQTT clients in this JVM */
	public static long serviceThreads() {
		// "pool-" is the default Executors thread name and "MQTT" is the prefix Paho gives its
		// threads. Any other thread named like this is counted too.
		return Thread.getAllStackTraces().keySet().stream().map(Thread::getName).filter(name -> name.startsWith("pool-") || name.startsWith("MQTT")).count();
	}

	/** GET on the running program's web server */
	public static String get(String path) throws Exception {
		// The port is read from the running context because tests start with --server.port=0, a
		// random free port.
		int port = ((ServletWebServerApplicationContext) IOEspaApplication.getApplicationContext()).getWebServer().getPort();
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}
}
