/*
 * Port bytes pass one at a time through a small state machine in handleByte. Outside a block it
 * answers ENQ polls and waits for SOH; inside a block it collects bytes up to ETX, and the byte
 * after ETX is the checksum handed to handleBlock. The fields block, inBlock and awaitingBcc
 * persist between calls, so a block split across several buffers is still put together, and the
 * synchronized byte handler keeps them consistent. The alarm and poll timestamps are volatile so
 * that other threads can read them.
 */
package de.jaldavo.ioespa.espa;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.espa.utils.AbstractPortInput;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.ioespa.AlarmService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;

/**
 * ESPA 4.4.4 als Rufanlage: beantwortet Abfragen der Brandmeldezentrale (Adresse, ENQ) mit ACK und
 * Blöcke (SOH Kopf STX Daten ETX BCC) mit ACK oder, bei falscher Prüfsumme, mit NAK.
 * Die Daten eines gültigen Blocks gehen als Alarm an den AlarmService.
 */
public class ESPAInput extends AbstractPortInput {

  public static final byte SOH = 0x01;
  public static final byte STX = 0x02;
  public static final byte ETX = 0x03;
  public static final byte EOT = 0x04;
  public static final byte ENQ = 0x05;
  public static final byte ACK = 0x06;
  public static final byte NAK = 0x15;

  /** So lange nach der letzten Abfrage der Zentrale gilt der Port als verbunden */
  public static final long HEARTBEAT_TIMEOUT_IN_MS = 60_000;

  private final Logger logger = LoggerHelper.getLogger(getClass());
  private final Charset charset;
  /**
   * Holds the current block from the byte after SOH up to and including ETX.
   */
  private final ByteArrayOutputStream block = new ByteArrayOutputStream();
  private boolean inBlock;
  private boolean awaitingBcc;
  /**
   * Both timestamps stay -1 until the first event; hasEspaHeartbeat treats -1 as never polled.
   */
  private volatile long lastAlarm = -1;
  private volatile long lastHeartbeat = -1;

  public ESPAInput(EspaConfig espaConfig) {
    super(espaConfig);
    this.charset = Charset.forName(espaConfig.getCharset());
  }

  @Override
  protected void newDataAvailable(String data) {
    // the same data also arrives as bytes, where it is handled
  }

  @Override
  protected synchronized void newDataAvailable(byte[] buffer) {
    for (byte b : buffer) {
      handleByte(b);
    }
  }

  private void handleByte(byte b) {
    // The byte after ETX is the block check character; both flags are cleared first, so the next
    // byte is read as outside any block, whether or not the checksum matches.
    if (awaitingBcc) {
      awaitingBcc = false;
      inBlock = false;
      handleBlock(b);
    } else if (inBlock) {
      block.write(b);
      // ETX is stored as well because it is part of the XOR checksum, and it arms awaitingBcc for
      // the following byte.
      awaitingBcc = b == ETX;
    } else if (b == SOH) {
      inBlock = true;
      block.reset();
    } else if (b == ENQ) {
      lastHeartbeat = System.currentTimeMillis();
      reply(ACK);
    } else if (b == EOT) {
      logger.trace("EOT: Übertragung beendet");
    }
  }

  private void handleBlock(byte bcc) {
    byte[] bytes = block.toByteArray();
    // XOR over everything from after SOH through ETX; for example 0x31, 0x02, 0x41, 0x03 gives
    // 0x71.
    byte expected = 0;
    for (byte b : bytes) {
      expected ^= b;
    }
    if (expected != bcc) {
      logger.warn("ESPA-Block mit falscher Prüfsumme ({} statt {}), sende NAK", bcc, expected);
      reply(NAK);
      return;
    }
    reply(ACK);

    int dataStart = 0;
    while (dataStart < bytes.length && bytes[dataStart] != STX) {
      dataStart++;
    }
    // For example, bytes 0x31, STX, 'A', 'B', ETX (length 5) give dataStart 1, from 2 and count 2,
    // so the data is "AB". Without an STX, from is clamped to length-1 and the data is empty.
    int from = Math.min(dataStart + 1, bytes.length - 1);
    String data = new String(bytes, from, bytes.length - 1 - from, charset);
    lastAlarm = System.currentTimeMillis();
    String port = getPortListener().getName();
    logger.info("ESPA-Aufruf auf {}: {}", port, data);
    // The service is looked up through the static application context on every block, so it
    // follows the context that IOEspaApplication.restart replaces.
    IOEspaApplication.getApplicationContext().getBean(AlarmService.class).handleAlarm(data, port);
  }

  private void reply(byte answer) {
    getPortListener().send(new byte[] { answer });
  }

  @Override
  protected void afterComStarted() {
    logger.info("ESPA-Eingang auf {} gestartet", getPortListener().getName());
  }

  public long getLastAlarm() {
    return lastAlarm;
  }

  public long getLastHeartbeat() {
    return lastHeartbeat;
  }

  /**
   * True only after at least one ENQ whose time lies less than 60 s back; a poll 59 s ago counts,
   * one 60 s ago does not.
   */
  public boolean hasEspaHeartbeat() {
    return lastHeartbeat >= 0 && System.currentTimeMillis() - lastHeartbeat < HEARTBEAT_TIMEOUT_IN_MS;
  }
}
