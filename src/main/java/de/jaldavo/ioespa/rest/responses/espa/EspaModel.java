/*
 * Builds the option lists for a serial-port settings form from an EspaConfig, marking the entry
 * that matches the current configuration. The constructor calls one builder per setting. Each
 * builder creates elements with a display name and a value, and sets selected by comparing against
 * the config. DTR and RTS are single elements carrying the config's boolean. Everything is
 * computed once at construction, so a changed config needs a new model.
 */
package de.jaldavo.ioespa.rest.responses.espa;

import de.jaldavo.ioespa.data.config.EspaConfig;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EspaModel {

	/**
	 * The baud-rate and data-bit constants define the only options offered, and the array order in
	 * each builder is the display order.
	 */
	public static final int BAUD_300 = 300;
	public static final int BAUD_1200 = 1200;
	public static final int BAUD_2400 = 2400;
	public static final int BAUD_4800 = 4800;
	public static final int BAUD_9600 = 9600;

	public static final int DATABIT_8 = 8;
	public static final int DATABIT_7 = 7;
	public static final int DATABIT_6 = 6;
	public static final int DATABIT_5 = 5;

	private List<EspaModelElement> baudRates;
	private List<EspaModelElement> dataBits;
	private List<EspaModelElement> stopBits;
	private List<EspaModelElement> parities;
	private List<EspaModelElement> charsets;

	private EspaModelElement dtr;
	private EspaModelElement rts;

	public EspaModel(EspaConfig espaConfig) {
		this.baudRates = buildBaudRates(espaConfig);
		this.dataBits = buildDataBits(espaConfig);
		this.stopBits = buildStopBits(espaConfig);
		this.parities = buildParities(espaConfig);
		this.charsets = buildCharsets(espaConfig);
		this.dtr = buildDtr(espaConfig);
		this.rts = buildRts(espaConfig);
	}

	private EspaModelElement buildRts(EspaConfig espaConfig) {
		EspaModelElement element = new EspaModelElement("RTS", "rts");
		element.setSelected(espaConfig.isRts());
		return element;
	}

	private EspaModelElement buildDtr(EspaConfig espaConfig) {
		EspaModelElement element = new EspaModelElement("DTR", "dtr");
		element.setSelected(espaConfig.isDtr());
		return element;
	}

	private List<EspaModelElement> buildBaudRates(EspaConfig espaConfig) {
		final int[] rates = { BAUD_300, BAUD_1200, BAUD_2400, BAUD_4800, BAUD_9600 };

		return Arrays.stream(rates)
		             .mapToObj(rate -> {
			             EspaModelElement element = new EspaModelElement();
			             element.setName(String.valueOf(rate));
			             element.setValue(String.valueOf(rate));
			             // Selection is by exact equality. A configured rate outside this list,
			             // such as 19200, leaves no entry selected. The same holds for data bits,
			             // parities and stop bits.
			             element.setSelected(espaConfig.getBaudRate() == rate);
			             return element;
		             }).collect(Collectors.toList());
	}

	private List<EspaModelElement> buildDataBits(EspaConfig espaConfig) {
		final int[] dataBitValues = { DATABIT_5, DATABIT_6, DATABIT_7, DATABIT_8 };

		return Arrays.stream(dataBitValues).mapToObj(bits -> {
			EspaModelElement element = new EspaModelElement();
			element.setName(String.valueOf(bits));
			element.setValue(String.valueOf(bits));
			element.setSelected(espaConfig.getDatabits() == bits);
			return element;
		}).collect(Collectors.toList());
	}

	private List<EspaModelElement> buildParities(EspaConfig espaConfig) {
		List<EspaModelElement> parities = new ArrayList<>();
		// Display order is not value order: values 2, 1, 0, 3 are listed in that sequence. The
		// string values are read back as ints for comparison.
		parities.add(new EspaModelElement("Gleich", "2"));
		parities.add(new EspaModelElement("Ungleich", "1"));
		parities.add(new EspaModelElement("Keine/Leer", "0"));
		parities.add(new EspaModelElement("Markiert", "3"));
		// peek mutates the same element objects as a side effect while they are collected into a
		// new list. At most one parity is marked, the one whose value equals the configured
		// parity.
		return parities.stream().peek(parity -> parity.setSelected(parity.getValueAsInt() == espaConfig.getParity())).collect(Collectors.toList());
	}

	private List<EspaModelElement> buildStopBits(EspaConfig espaConfig) {
		final String[] stopBitValues = { "1", "1.5", "2" };
		return Arrays.stream(stopBitValues).map(bits -> {
			EspaModelElement element = new EspaModelElement();
			element.setName(bits);

			// The name keeps the text form such as "1.5", while value and selection use the int
			// code from EspaConfig.stringToStopBits, matched against getStopbits.
			int val = EspaConfig.stringToStopBits(bits);
			element.setValue(String.valueOf(val));

			element.setSelected(espaConfig.getStopbits() == val);
			return element;
		}).collect(Collectors.toList());
	}

	private List<EspaModelElement> buildCharsets(EspaConfig espaConfig) {
		// availableCharsets returns a sorted map, so options appear in canonical-name order.
		final Set<String> charsets = Charset.availableCharsets().keySet();
		return charsets.stream().map(charset -> {
			EspaModelElement element = new EspaModelElement();
			element.setName(charset);
			element.setValue(charset);
			// The comparison is case-sensitive and only against canonical names, so a configured
			// alias matches no option.
			element.setSelected(espaConfig.getCharset().equals(charset));
			return element;
		}).collect(Collectors.toList());
	}

	public List<EspaModelElement> getBaudRates() {
		return this.baudRates;
	}

	public List<EspaModelElement> getDataBits() {
		return this.dataBits;
	}

	public List<EspaModelElement> getStopBits() {
		return this.stopBits;
	}

	public List<EspaModelElement> getParities() {
		return this.parities;
	}

	public List<EspaModelElement> getCharsets() {
		return this.charsets;
	}

	public EspaModelElement getDtr() {
		return this.dtr;
	}

	public EspaModelElement getRts() {
		return this.rts;
	}
}
