/*
 * Searches the USB listing for a Brother device and writes a udev rule that gives its vendor and
 * product ID mode 0666 and group lp, then reloads the rules and restarts udev. Nothing is written
 * when no device matches, and I/O failures are logged, not thrown.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Legt die udev-Regel für den USB-Drucker von Brother an, damit CUPS ihn nutzen darf
 */
@Service
@Profile("print")
public class PrinterRulesService {

	public static final Path RULES_FILE = Path.of("/etc/udev/rules.d/99-ioprint-printer.rules");
	/**
	 * Captures two four-digit uppercase hex IDs; for "ID 1A2B:3C4D BROTHER", group 1 is 1A2B and
	 * group 2 is 3C4D.
	 */
	private static final Pattern BROTHER_USB_ID = Pattern.compile("ID ([0-9A-F]{4}):([0-9A-F]{4}) BROTHER");
	private static final String RULE = "SUBSYSTEM==\"usb\", ATTRS{idVendor}==\"%s\", ATTRS{idProduct}==\"%s\", MODE=\"0666\", GROUP=\"lp\"%n";

	private final Logger logger = LoggerHelper.getLogger(getClass());
	private final ExecuteCommandHelper commandHelper;

	public PrinterRulesService(ExecuteCommandHelper commandHelper) {
		this.commandHelper = commandHelper;
	}

	public void createPrinterRules() {
		try {
			// An empty listing and a listing without a match both give an empty Optional; find
			// takes only the first match.
			Optional<Matcher> printer = commandHelper.getUsbInfo().map(BROTHER_USB_ID::matcher).filter(Matcher::find);
			if (printer.isEmpty()) {
				logger.info("Kein USB-Drucker von Brother gefunden, keine udev-Regel angelegt");
				return;
			}
			String rule = String.format(RULE, printer.get().group(1).toLowerCase(Locale.ROOT), printer.get().group(2).toLowerCase(Locale.ROOT));
			// Replaces any existing file content, so only one printer rule is kept.
			Files.writeString(RULES_FILE, rule);
			logger.info("udev-Regel angelegt: {}", rule.trim());
			commandHelper.reloadRules();
			commandHelper.restartUdev();
		} catch (IOException e) {
			logger.error("udev-Regel für den Drucker konnte nicht angelegt werden", e);
		}
	}
}
