/*
 * Converts MqttConfig to Properties and back through one shared Jackson ObjectMapper that ignores
 * unknown keys.
 */
package de.jaldavo.ioespa.helper.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.ioespa.data.config.MqttConfig;

import java.util.Map;
import java.util.Properties;

/**
 * MqttConfig als Properties und zurück, die Schlüssel heißen wie die Felder von MqttConfig
 */
public final class ConfigurationPropertyMapper {

	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private ConfigurationPropertyMapper() {
	}

	public static Properties map(MqttConfig config) {
		Properties properties = new Properties();
		Map<?, ?> values = MAPPER.convertValue(config, Map.class);
		// Null fields are skipped because Properties cannot store null, so they come back unset on
		// the reverse mapping; other values are stored via toString.
		values.forEach((key, value) -> {
			if (value != null) {
				properties.setProperty(key.toString(), value.toString());
			}
		});
		return properties;
	}

	/**
	 * All property values are strings, so Jackson coerces them into the field types; keys that
	 * MqttConfig lacks are ignored.
	 */
	public static MqttConfig map(Properties properties) {
		return MAPPER.convertValue(properties, MqttConfig.class);
	}
}
