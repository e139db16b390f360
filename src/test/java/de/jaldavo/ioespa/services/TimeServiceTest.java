/*
 * Checks that TimeService corrects the system time with the NTP server in its configuration. A
 * thread answers a single request on loopback port 123 with receive and transmit times one hour
 * ahead. The service is built only after that thread is running. Its adjusted time must then lead
 * System.currentTimeMillis() by that hour, within 2000 ms.
 */
package de.jaldavo.ioespa.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.jupiter.api.Test;

/** Runs an NTP server on 127.0.0.1:123 that is an hour ahead (needs root) */
class TimeServiceTest {

	private static final long HOUR_IN_MS = 3_600_000;

	@Test
	void systemTimeIsCorrectedByTheNtpServer() throws Exception {
		try (DatagramSocket server = new DatagramSocket(NtpV3Packet.NTP_PORT, InetAddress.getLoopbackAddress())) {
			Thread responder = new Thread(() -> {
				try {
					NtpV3Impl request = new NtpV3Impl();
					DatagramPacket received = request.getDatagramPacket();
					server.receive(received);
					NtpV3Impl answer = new NtpV3Impl();
					answer.setMode(NtpV3Packet.MODE_SERVER);
					answer.setVersion(NtpV3Packet.VERSION_3);
					answer.setStratum(1);
					// The client's transmit time is echoed as the originate time so that the
					// client can compute offset and delay from the four NTP timestamps. Both
					// server times are an hour ahead, so the offset comes out near +3,600,000 ms.
					answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
					answer.setReceiveTimeStamp(TimeStamp.getNtpTime(System.currentTimeMillis() + HOUR_IN_MS));
					answer.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + HOUR_IN_MS));
					DatagramPacket reply = answer.getDatagramPacket();
					reply.setSocketAddress(received.getSocketAddress());
					server.send(reply);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			responder.start();

			MqttConfig config = new MqttConfig();
			config.setNtp("127.0.0.1");
			TimeService timeService = new TimeService(new ConfigHolder(config, null, null));
			// Polls at most 100 times 100 ms, about 10 s. The loop treats a last sync of 0 as "not
			// synchronised yet".
			for (int i = 0; i < 100 && timeService.getLastSync() == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(System.currentTimeMillis() + HOUR_IN_MS, timeService.getAdjustedSystemTime(), 2000);
		}
	}
}
