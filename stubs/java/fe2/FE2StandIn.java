/*
 * Stand-in for FE2, the alarm server that commands IOespa and IOprint (a host that is not rebuilt here).
 * It plays FE2's part towards one device, with the stand-in cryptography of EncryptionController:
 *   config  makes FE2's and the device's key pairs and prints the device's configuration string
 *   alarm   sends an IOprint alarm for a PDF on the device's base topic
 *   serve   shows, decrypted, what the device sends over MQTT, answers FE2TestPrintRequest with a test alarm,
 *           and serves the HTTP calls of IOespa (POST .../alarm, HEAD .../heartbeat)
 * Its state (keys, broker, topic) is kept in fe2-standin.properties in the working folder.
 */
package fe2;

import com.alamos.security.EncryptionController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import de.jaldavo.firemergency.ioprint.requests.AlarmPrintDecrypted;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintEncryptedRequest;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public final class FE2StandIn {

	private static final File STATE = new File("fe2-standin.properties");
	private static final DateTimeFormatter ALARM_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss x");
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final EncryptionController CRYPTO = EncryptionController.getInstance();

	private final Properties state = new Properties();
	private final Map<String, String> options = new HashMap<>();

	private FE2StandIn(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			options.put(args[i].replaceFirst("^--", ""), i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "true");
		}
		if (STATE.isFile()) {
			try (Reader reader = Files.newBufferedReader(STATE.toPath())) {
				state.load(reader);
			}
			CRYPTO.setKeys(state.getProperty("fe2PrivateKey"), state.getProperty("fe2PublicKey"));
		}
	}

	public static void main(String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "";
		FE2StandIn fe2 = new FE2StandIn(args);
		switch (command) {
			case "config":
				fe2.config();
				break;
			case "alarm":
				byte[] pdf = fe2.options.containsKey("pdf") ? Files.readAllBytes(new File(fe2.options.get("pdf")).toPath()) : testPdf("FE2 Alarm");
				fe2.publishAlarm(fe2.connect(), pdf);
				System.exit(0);
				break;
			case "serve":
				fe2.serve();
				break;
			default:
				System.out.println("config [--server ssl://localhost] [--port 8883] [--topic ioprint/dev1] [--id dev1] [--authorization secret] [--ntp host] [--zipPassword pw]");
				System.out.println("alarm [--pdf file] [--id alarm-id] [--copies 1] [--minutes-old 0] [--wrong-signature]");
				System.out.println("serve [--http-port 8090] [--http-status 200]");
		}
	}

	private String option(String name, String defaultValue) {
		return options.getOrDefault(name, defaultValue);
	}

	private void config() throws Exception {
		String[] fe2Keys = EncryptionController.generateKeyPair();
		String[] deviceKeys = EncryptionController.generateKeyPair();
		ObjectNode config = MAPPER.createObjectNode()
				.put("mqttServer1", option("server", "ssl://localhost"))
				.put("mqttPort1", Integer.parseInt(option("port", "8883")))
				.put("mqttBaseTopic", option("topic", "ioprint/dev1"))
				.put("id", option("id", "dev1"))
				.put("authorization", option("authorization", "secret"))
				.put("ntp", option("ntp", ""))
				.put("privateKey", deviceKeys[0])
				.put("publicKey", deviceKeys[1])
				.put("publicKeyReceiver", fe2Keys[1])
				.put("zipPassword", option("zipPassword", ""));
		state.setProperty("server", config.get("mqttServer1").asText() + ":" + config.get("mqttPort1").asText());
		state.setProperty("topic", config.get("mqttBaseTopic").asText());
		state.setProperty("fe2PrivateKey", fe2Keys[0]);
		state.setProperty("fe2PublicKey", fe2Keys[1]);
		state.setProperty("devicePublicKey", deviceKeys[1]);
		try (Writer writer = Files.newBufferedWriter(STATE.toPath())) {
			state.store(writer, "FE2 stand-in");
		}
		System.out.println(Base64.getEncoder().encodeToString(MAPPER.writeValueAsBytes(config)));
	}

	private MqttClient connect() throws Exception {
		MqttClient client = new MqttClient(state.getProperty("server"), "fe2-" + UUID.randomUUID(), new MemoryPersistence());
		MqttConnectOptions connectOptions = new MqttConnectOptions();
		connectOptions.setAutomaticReconnect(true);
		client.connect(connectOptions);
		return client;
	}

	private void publishAlarm(MqttClient client, byte[] pdf) throws Exception {
		AlarmPrintDecrypted alarmPrint = new AlarmPrintDecrypted();
		alarmPrint.setPdf(Base64.getEncoder().encodeToString(pdf));
		alarmPrint.setCopies(Integer.parseInt(option("copies", "1")));
		String password = UUID.randomUUID().toString();

		AlarmPrintEncryptedRequest request = new AlarmPrintEncryptedRequest();
		request.setId(option("id", UUID.randomUUID().toString()));
		request.setTimestamp(ZonedDateTime.now().minusMinutes(Long.parseLong(option("minutes-old", "0"))).format(ALARM_TIME));
		request.setEncryptedMessage(CRYPTO.encryptSymmetric(MAPPER.writeValueAsString(alarmPrint), password));
		request.setPassword(MAPPER.writeValueAsString(CRYPTO.encryptSymmetric(password, state.getProperty("devicePublicKey"))));
		if (options.containsKey("wrong-signature")) {
			String[] otherKeys = EncryptionController.generateKeyPair();
			CRYPTO.setKeys(otherKeys[0], otherKeys[1]);
		}
		request.setSignature(CRYPTO.sign(request.getEncryptedMessage().getEncryptedMessage()));
		CRYPTO.setKeys(state.getProperty("fe2PrivateKey"), state.getProperty("fe2PublicKey"));

		client.publish(state.getProperty("topic"), new MqttMessage(MAPPER.writeValueAsBytes(request)));
		System.out.printf("Alarm %s (%s) gesendet auf %s%n", request.getId(), request.getTimestamp(), state.getProperty("topic"));
	}

	/** Reads what the device sent: signed with its key, the password protected with FE2's public key */
	private String decrypt(byte[] payload) throws Exception {
		AlarmPrintEncryptedRequest envelope = MAPPER.readValue(payload, AlarmPrintEncryptedRequest.class);
		String message = envelope.getEncryptedMessage().getEncryptedMessage();
		if (!CRYPTO.verifySignature(message, envelope.getSignature(), state.getProperty("devicePublicKey"))) {
			return "SIGNATUR FALSCH";
		}
		SymmetricEncryptionResult password = MAPPER.readValue(envelope.getPassword(), SymmetricEncryptionResult.class);
		return CRYPTO.decryptSymmetric(envelope.getEncryptedMessage(), CRYPTO.decryptSymmetric(password, CRYPTO.getPublicKey()));
	}

	private void serve() throws Exception {
		String baseTopic = state.getProperty("topic");
		MqttClient client = connect();
		client.subscribe(baseTopic + "/#", (topic, message) -> {
			String subTopic = topic.substring(baseTopic.length());
			try {
				if (subTopic.endsWith("Heartbeat")) {
					System.out.printf("MQTT %s: %s%n", topic, new String(message.getPayload(), StandardCharsets.UTF_8));
				} else if (!subTopic.isEmpty()) {
					System.out.printf("MQTT %s (entschlüsselt): %s%n", topic, decrypt(message.getPayload()));
				}
				if (subTopic.equals("/FE2TestPrintRequest")) {
					new Thread(() -> {
						try {
							publishAlarm(client, testPdf("FE2 Testdruck"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}).start();
				}
			} catch (Exception e) {
				System.out.printf("MQTT %s: nicht lesbar (%s)%n", topic, e);
			}
		});
		System.out.printf("MQTT: lausche auf %s/#%n", baseTopic);

		int status = Integer.parseInt(option("http-status", "200"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(option("http-port", "8090"))), 0);
		server.createContext("/rest/external/ioespa/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try {
				if (path.endsWith("/alarm")) {
					System.out.printf("HTTP %s %s (Alarm-ID %s, entschlüsselt): %s%n", exchange.getRequestMethod(), path,
							exchange.getRequestHeaders().getFirst("X-Alarm-ID"), decrypt(exchange.getRequestBody().readAllBytes()));
				} else {
					System.out.printf("HTTP %s %s (%s)%n", exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("X-Heartbeat-ID"));
				}
			} catch (Exception e) {
				System.out.printf("HTTP %s: nicht lesbar (%s)%n", path, e);
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.printf("HTTP: http://127.0.0.1:%d antwortet mit %d%n", server.getAddress().getPort(), status);
	}

	private static byte[] testPdf(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph(text + " " + ZonedDateTime.now().format(ALARM_TIME)));
		document.close();
		return out.toByteArray();
	}
}
