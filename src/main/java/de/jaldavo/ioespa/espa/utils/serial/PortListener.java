/*
 * Opens and reads a serial port through jSerialComm, turning each data-available event into a raw
 * byte callback followed by a decoded text callback for subclasses. config copies line settings
 * and the charset from EspaConfig, and openSerialPort applies them. It finds the port by system
 * name, registers itself as data listener, opens the port, builds the decoder and, outside
 * Windows, runs stty to put the device into raw mode. serialEvent dispatches to the private
 * dataAvailable reader. send, getName and closeSerialPort use the port found by openSerialPort, so
 * they need that call to have found one first.
 */
package de.jaldavo.ioespa.espa.utils.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;

@SuppressFBWarnings("REC_CATCH_EXCEPTION")
public abstract class PortListener implements Runnable, SerialPortDataListener {

  public static final int DEFAULT_DATABITS = 8;
  public static final int DEFAULT_BAUDRATE = 9600;
  /**
   * Sleep period of the idle loop in run.
   */
  public static final int SLEEP_IN_MS = 20_000;
  /**
   * Passed to openPort as its safety sleep time in milliseconds.
   */
  public static final int SAFETY_SLEEP_TIME_IN_MS = 1000;
  /**
   * Upper bound on waiting for the stty process.
   */
  public static final int PROCESS_TIMEOUT_IN_S = 5;

  private SerialPort serialPort;

  /**
   * Stays null until setEncoding gets a supported name; openSerialPort then falls back to the
   * platform default charset.
   */
  private Charset encoding = null;
  private transient CharsetDecoder dec;
  private boolean isDTR = false;
  private boolean isRTS = false;
  private int dataBits = DEFAULT_DATABITS;
  private int stopBits = SerialPort.TWO_STOP_BITS;
  private int parity = SerialPort.EVEN_PARITY;
  private int baudRate = DEFAULT_BAUDRATE;

  private final Logger logger = LoggerHelper.getLogger(this.getClass());

  public void run() {

    // keep the thread alive forever, interrupts are ignored
    while (true) {
            try {
              Thread.sleep(SLEEP_IN_MS);
            } catch (final InterruptedException ignore) {
            }
          }
    }



  /**
   * Must run before openSerialPort, which is where these values reach the port.
   */
  public void config(EspaConfig config) {

    isDTR = config.isDtr();
    isRTS = config.isRts();
    dataBits = config.getDatabits();
    stopBits = config.getStopbits();
    parity = config.getParity();
    baudRate = config.getBaudRate();
    setEncoding(config.getCharset());
  }

  public boolean openSerialPort(String portName) {

    logger.info("Öffne Port '{}'...", portName);
    final SerialPort[] ports = SerialPort.getCommPorts();

    // Matches the exact system name, such as "ttyUSB0" or "COM3", and the first match wins.
    final Optional<SerialPort> portToUse = Arrays
        .stream(ports)
        .filter(port -> StringUtils.equals(port.getSystemPortName(), portName))
        .findFirst();
    if (portToUse.isEmpty()) {
      logger.warn("Port {} konnte nicht gefunden werden", portName);
      logger.debug("Verfügbare Ports: {}",
          Arrays.stream(ports).map(SerialPort::getSystemPortName).collect(Collectors.joining(", ")));
      return false;
    }

    serialPort = portToUse.get();
    logger.debug("Port {} gefunden!", serialPort.getSystemPortName());

    serialPort.addDataListener(this);

    logger.trace("Setze Parameter: ");
    serialPort.setBaudRate(this.baudRate);
    serialPort.setParity(this.parity);
    serialPort.setNumDataBits(this.dataBits);
    serialPort.setNumStopBits(this.stopBits);

    // Lines are only raised when configured; nothing here lowers them.
    if (isDTR) {
      serialPort.setDTR();
    }
    if (isRTS) {
      serialPort.setRTS();
    }

    final boolean success = serialPort.openPort(SAFETY_SLEEP_TIME_IN_MS);
    if (!success) {
      logger.warn("Serialport {} konnte nicht korrekt geöffnet werden",
          serialPort.getSystemPortName());
      return false;
    }

    logComSettings();

    // try to prevent mal formed input
    if (encoding != null) {
      dec = encoding.newDecoder();
    }

    if (dec == null) {
      // fallback
      dec = Charset.defaultCharset().newDecoder();
    }
    // Malformed byte sequences are skipped instead of failing the decode; unmappable input keeps
    // the decoder's default action.
    dec.onMalformedInput(CodingErrorAction.IGNORE);

    if(!SystemUtils.IS_OS_WINDOWS) {
      logger.info("Starting Raw-Mode...");
      try {
        // With portName "ttyUSB0" this yields "stty -F /dev/ttyUSB0 raw -echo -echoe -echok", so
        // the name must be the bare device name.
        final String execCommand = String.format("stty -F /dev/%s raw -echo -echoe -echok", portName);
        logger.debug("Command: {}", execCommand);
        // Runs through sudo, so it needs sudo without a password prompt. successRawMode only tells
        // whether the process ended within the timeout, not its exit status, and the process is
        // destroyed either way.
        final Process process = Runtime.getRuntime().exec(new String[]{"sudo", "sh", "-c", execCommand});
        final boolean successRawMode = process.waitFor(PROCESS_TIMEOUT_IN_S, TimeUnit.SECONDS);
        process.destroy();
        logger.info("SuccessRawMode {}: {}", portName, successRawMode);
      } catch (final Exception e) {
        logger.error("Error starting Raw-Mode for {}", portName, e);
      }
    }
    logger.info("Serialport '{}' erfolgreich geöffnet", portName);
    return true;
  }

  private void logComSettings() {

    logger.trace("Baudrate: \t{}", this.baudRate);
    logger.trace("dataBits: \t{}", this.dataBits);
    // Values outside the three known constants log nothing.
    switch (this.stopBits) {
      case SerialPort.ONE_STOP_BIT:
        logger.trace("stopBits: \t1");
        break;
      case SerialPort.ONE_POINT_FIVE_STOP_BITS:
        logger.trace("stopBits: \t1.5");
        break;
      case SerialPort.TWO_STOP_BITS:
        logger.trace("stopBits: \t2");
        break;
      default:
        break;
    }
    logger.trace("DTR: \t{}", this.isDTR);
    logger.trace("RTS: \t{}", this.isRTS);

    final int flowControl = -1;
    logger.trace("FlowControl: {}", flowControl);
    switch (this.parity) {
      case SerialPort.NO_PARITY:
        logger.trace("parity: \tKeine");
        break;
      case SerialPort.ODD_PARITY:
        logger.trace("parity: \tUngleich");
        break;
      case SerialPort.EVEN_PARITY:
        logger.trace("parity: \tGleich");
        break;
      case SerialPort.MARK_PARITY:
        logger.trace("parity: \tMarkiert");
        break;
      case SerialPort.SPACE_PARITY:
        logger.trace("parity: \tLeer");
        break;
      default:
        break;
    }
  }

  @SuppressFBWarnings("DM_DEFAULT_ENCODING")
  private void dataAvailable() {

    try {
      final int available = serialPort.bytesAvailable();
      // bytesAvailable can report a negative count, which is clamped to an empty array.
      final byte[] read = new byte[Math.max(available, 0)];
      final int numRead = serialPort.readBytes(read, read.length);
      // Trims to the bytes actually read, and a negative read count gives an empty buffer.
      final byte[] buffer = Arrays.copyOf(read, Math.max(numRead, 0));

      var builder = new StringBuilder();
       // Bytes 65 and 66 log as "0: 65, 1: 66, ".
       for(int i = 0; i < numRead; i++) {
        builder.append(i + ": "+ buffer[i] + ", ");
       }

        logger.debug("> {} ({})", builder.toString(), numRead);
        // The byte callback always comes first, even for an empty buffer, and the text callback
        // follows.
        this.dataAvailable(buffer);

      String s= null;
      // dec is null only if openSerialPort never reached the decoder setup.
      if (dec != null) {
        final ByteBuffer bb = ByteBuffer.wrap(buffer, 0, buffer.length);
        final CharBuffer cb = dec.decode(bb);
        s = cb.toString();
      } else {
        s = new String(buffer, 0, buffer.length);
      }

      logger.debug("Gelesene Daten von Port: {} - {}", s, Arrays.toString(buffer));

      this.dataAvailable(s);

    } catch (final IOException e) {
      if (e.getMessage().contains("No error in nativeavailable")) {
        logger.error("Verbindung zu COM unterbrochen");
      } else {
        logger.error("Fehler beim Lesen empfangener Daten", e);
      }
    }
  }

  protected abstract void dataAvailable(byte[] buffer);

  protected abstract void dataAvailable(String data);

  @SuppressFBWarnings("DM_DEFAULT_ENCODING")
  public boolean send(byte[] bytes) {
    logger.trace("Sende '{}' bytes", bytes.length);
    // Uses the platform default charset only for this log text.
    logger.trace("Sende: {}", new String(bytes));
    logger.trace("Sende Bytes: {}", Arrays.toString(bytes));

    final OutputStream stream = this.serialPort.getOutputStream();
    try {
      stream.write(bytes);
      stream.flush();
      logger.trace("Flush()");
      return true;
    } catch (final IOException e) {
      logger.error("Fehler beim Senden der Daten", e);
      return false;
    }
  }

  @Override
  public int getListeningEvents() {

    // Only data-available events are requested, so serialEvent normally takes its first branch.
    return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
  }

  @Override
  public void serialEvent(SerialPortEvent event) {
    logger.trace("serialEvent({}) for {}...", event.getEventType(), event.getSerialPort().getPortDescription());
    switch (event.getEventType()) {
      case SerialPort.LISTENING_EVENT_DATA_AVAILABLE:
        dataAvailable();
        break;

      default:
        break;
    }
  }

  public void setEncoding(String encoding) {

    // Charset.isSupported throws for a null or illegal name instead of returning false. An
    // unsupported name leaves the previous encoding unchanged.
    if (!Charset.isSupported(encoding)) {
      logger.debug(String.format(
          "Zeichensatz '%s' ist auf diesem System nicht verfügbar.%n"
              + "Liste verfügbarer Zeichensätze: %s",
          encoding,
          Arrays.toString(Charset.availableCharsets().keySet().toArray())));
    } else {
      this.encoding = Charset.forName(encoding);
      logger.debug("Verwende Zeichensatz: " + encoding);
    }
  }

  public String getName() {

    return serialPort.getSystemPortName();
  }

  public void closeSerialPort() {

    logger.info("Schließe Serial-Port {}...", serialPort.getSystemPortName());
    // The port is closed before its listener is removed.
    serialPort.closePort();
    serialPort.removeDataListener();
    logger.info("Serialport {} geschlossen!", serialPort.getSystemPortName());
  }

}
