/*
 * Holds the serial line settings of the ESPA input and converts them to and from Properties under
 * the keys dtr, rts, databits, stopbits, parity, baudRate and charset. fromProperties starts from
 * a new instance, so each key missing from the file keeps the field's initial value. toProperties
 * writes every key back under the same name, so a loaded and stored file keeps its values. Stop
 * bits and parity are held as jSerialComm's int constants, and stringToStopBits turns the text
 * forms of stop bits into them.
 */
package de.jaldavo.ioespa.data.config;

import com.fazecast.jSerialComm.SerialPort;

import de.jaldavo.ioespa.espa.utils.serial.PortListener;

import java.nio.charset.Charset;
import java.util.Properties;

/**
 * Einstellungen der seriellen Schnittstelle für den ESPA-Eingang, Werte wie jSerialComm sie erwartet
 */
public class EspaConfig implements ConfigFile {

	private boolean dtr;
	private boolean rts;
	private int databits = PortListener.DEFAULT_DATABITS;
	private int stopbits = SerialPort.TWO_STOP_BITS;
	private int parity = SerialPort.EVEN_PARITY;
	private int baudRate = PortListener.DEFAULT_BAUDRATE;
	/**
	 * Taken from the JVM's default charset when the object is built, so the default can differ
	 * between machines; the name is stored as given and is not checked here.
	 */
	private String charset = Charset.defaultCharset().name();

	/**
	 * A boolean key becomes true only for the text true in any case. A numeric key whose text is
	 * not an integer makes parseInt throw NumberFormatException, so one bad value fails the whole
	 * load.
	 */
	public static EspaConfig fromProperties(Properties properties) {
		EspaConfig config = new EspaConfig();
		config.setDtr(Boolean.parseBoolean(properties.getProperty("dtr", String.valueOf(config.dtr))));
		config.setRts(Boolean.parseBoolean(properties.getProperty("rts", String.valueOf(config.rts))));
		config.setDatabits(Integer.parseInt(properties.getProperty("databits", String.valueOf(config.databits))));
		config.setStopbits(Integer.parseInt(properties.getProperty("stopbits", String.valueOf(config.stopbits))));
		config.setParity(Integer.parseInt(properties.getProperty("parity", String.valueOf(config.parity))));
		config.setBaudRate(Integer.parseInt(properties.getProperty("baudRate", String.valueOf(config.baudRate))));
		config.setCharset(properties.getProperty("charset", config.charset));
		return config;
	}

	/**
	 * @param stopBits "1", "1.5" oder "2"
	 * @return Wert für jSerialComm
	 */
	public static int stringToStopBits(String stopBits) {
		// Only the exact texts match, so "1.0" or " 2" throws; a null argument makes the switch
		// itself throw NullPointerException.
		switch (stopBits) {
			case "1":
				return SerialPort.ONE_STOP_BIT;
			case "1.5":
				return SerialPort.ONE_POINT_FIVE_STOP_BITS;
			case "2":
				return SerialPort.TWO_STOP_BITS;
			default:
				throw new IllegalArgumentException("Unbekannte Anzahl Stoppbits: " + stopBits);
		}
	}

	@Override
	public Properties toProperties() {
		Properties props = new Properties();
		props.setProperty("dtr", String.valueOf(dtr));
		props.setProperty("rts", String.valueOf(rts));
		props.setProperty("databits", String.valueOf(databits));
		props.setProperty("stopbits", String.valueOf(stopbits));
		props.setProperty("parity", String.valueOf(parity));
		props.setProperty("baudRate", String.valueOf(baudRate));
		props.setProperty("charset", charset);
		return props;
	}

	public boolean isDtr() {
		return dtr;
	}

	public void setDtr(boolean dtr) {
		this.dtr = dtr;
	}

	public boolean isRts() {
		return rts;
	}

	public void setRts(boolean rts) {
		this.rts = rts;
	}

	public int getDatabits() {
		return databits;
	}

	public void setDatabits(int databits) {
		this.databits = databits;
	}

	public int getStopbits() {
		return stopbits;
	}

	public void setStopbits(int stopbits) {
		this.stopbits = stopbits;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
}
