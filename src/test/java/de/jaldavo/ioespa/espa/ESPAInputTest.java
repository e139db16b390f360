package de.jaldavo.ioespa.espa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.jaldavo.ioespa.Fe2;
import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.espa.utils.AbstractPortInput;
import de.jaldavo.ioespa.helper.PropertyFileHelper;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * IOespa with a configuration, its ESPA input on a socat line (run as root, with the machine's ttyS0 hidden, see README),
 * the panel played by the test, FE2 by a local HTTP server and the MQTT broker.
 */
class ESPAInputTest {

	private static final String PORT = "ttyESPATEST";
	private static final String PEER = "/tmp/espa-test-peer";

	private static final Fe2 FE2 = fe2();
	private static final BlockingQueue<byte[]> HTTP_ALARMS = new LinkedBlockingQueue<>();
	private static final BlockingQueue<byte[]> MQTT_ALARMS = new LinkedBlockingQueue<>();
	private static final BlockingQueue<byte[]> MQTT_HEARTBEATS = new LinkedBlockingQueue<>();
	private static final BlockingQueue<String> HTTP_HEARTBEATS = new LinkedBlockingQueue<>();
	private static volatile int httpStatus = 200;
	private static Process socat;
	private static HttpServer http;
	private static MqttClient mqtt;
	private static FileOutputStream panelOut;
	private static FileInputStream panelIn;

	private static Fe2 fe2() {
		try {
			return new Fe2("ioespa/test");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + PORT, "pty,raw,echo=0,link=" + PEER).start();
		for (int i = 0; i < 50 && !new File(PEER).exists(); i++) {
			Thread.sleep(100);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/rest/external/ioespa/test/alarm", exchange -> {
			HTTP_ALARMS.add(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(httpStatus, -1);
			exchange.close();
		});
		http.createContext("/rest/external/ioespa/test/heartbeat", exchange -> {
			HTTP_HEARTBEATS.add(exchange.getRequestMethod());
			exchange.sendResponseHeaders(httpStatus, -1);
			exchange.close();
		});
		http.start();
		mqtt = Fe2.subscribe("ioespa/test/Alarm", MQTT_ALARMS);
		mqtt.subscribe("ioespa/test/Heartbeat", (topic, message) -> MQTT_HEARTBEATS.add(message.getPayload()));

		FE2.install();
		EspaConfig espaConfig = new EspaConfig();
		espaConfig.setParity(0); // a pty has no parity
		PropertyFileHelper.storeInFile(espaConfig, new File("config/espa.properties"));
		setHttpHost("http://127.0.0.1:" + http.getAddress().getPort());

		IOEspaApplication.main(new String[] { "--spring.profiles.active=espa", "--server.port=0" });
		for (int i = 0; i < 50 && AbstractPortInput.REGISTERED_PORTS.values().stream().noneMatch(l -> PORT.equals(l.getName())); i++) {
			Thread.sleep(100);
		}
		panelOut = new FileOutputStream(PEER);
		panelIn = new FileInputStream(PEER);
	}

	@AfterAll
	static void stop() throws Exception {
		((ConfigurableApplicationContext) IOEspaApplication.getApplicationContext()).close();
		panelOut.close();
		panelIn.close();
		mqtt.disconnect();
		http.stop(0);
		socat.destroy();
	}

	private static void setHttpHost(String host) throws Exception {
		Files.writeString(HttpAlarmConfigService.HTTP_PROPERTY_FILE.toPath(), host == null ? "" : "host=" + host);
	}

	private static SSLContext sslContext(String certificate, String privateKey) throws Exception {
		Certificate cert;
		try (FileInputStream in = new FileInputStream(certificate)) {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		String pem = Files.readString(Path.of(privateKey));
		pem = pem.substring(pem.indexOf("-----BEGIN")).replaceAll("-----[A-Z ]+-----|\\s", "");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))),
				new char[0], new Certificate[] { cert });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, new char[0]);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		return ssl;
	}

	private static byte[] call(String text) {
		byte[] body = ("1\u0002" + "1\u001f1\u001e2\u001f" + text + "\u001e\u0003").getBytes(StandardCharsets.UTF_8);
		byte bcc = 0;
		for (byte b : body) {
			bcc ^= b;
		}
		byte[] block = new byte[body.length + 2];
		block[0] = ESPAInput.SOH;
		System.arraycopy(body, 0, block, 1, body.length);
		block[block.length - 1] = bcc;
		return block;
	}

	/** Writes to the line as the panel and returns the first byte answered within two seconds, or -1 */
	private static int send(byte[]... pieces) throws Exception {
		for (byte[] piece : pieces) {
			panelOut.write(piece);
			Thread.sleep(50);
		}
		for (int i = 0; i < 40; i++) {
			if (panelIn.available() > 0) {
				return panelIn.read();
			}
			Thread.sleep(50);
		}
		return -1;
	}

	private static JsonNode alarmData(BlockingQueue<byte[]> queue) throws Exception {
		byte[] payload = queue.poll(15, TimeUnit.SECONDS);
		assertNotNull(payload, "no alarm reached FE2");
		return Fe2.MAPPER.readTree(FE2.decrypt(payload));
	}

	@Test
	void callInPiecesIsAcknowledgedAndSentToFe2ByHttp() throws Exception {
		assertEquals(ESPAInput.ACK, send(new byte[] { '1', ESPAInput.ENQ }));
		byte[] block = call("Brand Halle 3");
		assertEquals(ESPAInput.ACK, send(Arrays.copyOfRange(block, 0, 6), Arrays.copyOfRange(block, 6, block.length)));

		JsonNode alarm = alarmData(HTTP_ALARMS);
		assertTrue(alarm.get("rawMsg").asText().contains("Brand Halle 3"));
		assertEquals(PORT, alarm.get("port").asText());
		assertTrue(MQTT_ALARMS.isEmpty());

		// connected, with an ESPA heartbeat and the time of the last alarm
		String status = Fe2.get("/status").replaceAll("\\s", "");
		assertTrue(status.contains("<td>" + PORT + "</td><td>ja</td><td>ja</td><td>20"), status);
	}

	@Test
	void heartbeatsGoByMqttAndHttp() throws Exception {
		byte[] heartbeat = MQTT_HEARTBEATS.poll(15, TimeUnit.SECONDS);
		assertNotNull(heartbeat);
		assertTrue(Fe2.MAPPER.readTree(heartbeat).has("uptime"));
		assertEquals("HEAD", HTTP_HEARTBEATS.poll(15, TimeUnit.SECONDS));
	}

	@Test
	void callWithWrongBccIsRefusedAndGoesNowhere() throws Exception {
		byte[] block = call("Falsch");
		block[block.length - 1] ^= 0x55;
		assertEquals(ESPAInput.NAK, send(block));
		assertNull(HTTP_ALARMS.poll(3, TimeUnit.SECONDS));
		assertNull(MQTT_ALARMS.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void callGoesByMqttWhenHttpFailsOrIsNotSet() throws Exception {
		httpStatus = 500;
		try {
			assertEquals(ESPAInput.ACK, send(call("Fallback")));
			assertNotNull(HTTP_ALARMS.poll(15, TimeUnit.SECONDS));
			assertTrue(alarmData(MQTT_ALARMS).get("rawMsg").asText().contains("Fallback"));
		} finally {
			httpStatus = 200;
		}

		// an HTTPS host whose certificate comes from a CA that the JVM does not trust (the broker stand-in's, for localhost)
		BlockingQueue<byte[]> httpsAlarms = new LinkedBlockingQueue<>();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext("../../stubs/mqtt/server.crt", "../../stubs/mqtt/server.key")));
		https.createContext("/rest/external/ioespa/test/alarm", exchange -> {
			httpsAlarms.add(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		https.start();
		setHttpHost("https://localhost:" + https.getAddress().getPort());
		try {
			assertEquals(ESPAInput.ACK, send(call("Nicht vertraut")));
			assertTrue(alarmData(MQTT_ALARMS).get("rawMsg").asText().contains("Nicht vertraut"));
			assertTrue(httpsAlarms.isEmpty());
		} finally {
			https.stop(0);
			setHttpHost("http://127.0.0.1:" + http.getAddress().getPort());
		}

		setHttpHost(null);
		try {
			assertEquals(ESPAInput.ACK, send(call("Nur MQTT")));
			assertTrue(alarmData(MQTT_ALARMS).get("rawMsg").asText().contains("Nur MQTT"));
			assertTrue(HTTP_ALARMS.isEmpty());
		} finally {
			setHttpHost("http://127.0.0.1:" + http.getAddress().getPort());
		}
	}
}
