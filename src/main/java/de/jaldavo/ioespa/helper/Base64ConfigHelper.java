/*
 * Decodes the configuration string once in the constructor and throws IOException when the decoded
 * JSON is not an object or has a blank or missing mqttServer1. The zipPassword value is taken out
 * and removed before the rest is bound to MqttConfig.
 */
package de.jaldavo.ioespa.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.jaldavo.ioespa.data.config.MqttConfig;

import java.io.IOException;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

/**
 * Liest den Konfigurations-String von FE2: Base64 eines JSON-Objekts mit den Feldern von MqttConfig und "zipPassword"
 */
public class Base64ConfigHelper {

	public static final String ZIP_PASSWORD = "zipPassword";

	private final MqttConfig mqttConfig;
	private final String zipPassword;

	public Base64ConfigHelper(String content) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet; a
		// null input is first turned into an empty string.
		JsonNode node = mapper.readTree(Base64.getMimeDecoder().decode(StringUtils.trimToEmpty(content)));
		if (!(node instanceof ObjectNode) || StringUtils.isBlank(node.path("mqttServer1").asText(null))) {
			throw new IOException("Kein gültiger Konfigurations-String");
		}
		// Removing the key keeps it out of binding, because the plain ObjectMapper here fails on
		// properties that MqttConfig does not declare.
		this.zipPassword = node.path(ZIP_PASSWORD).asText(null);
		((ObjectNode) node).remove(ZIP_PASSWORD);
		this.mqttConfig = mapper.treeToValue(node, MqttConfig.class);
	}

	public MqttConfig getMqttConfig() {
		return mqttConfig;
	}

	public String getZipPassword() {
		return zipPassword;
	}
}
