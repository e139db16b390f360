/*
 * Loads the device keys from the MQTT configuration, when there is one, into the
 * EncryptionController instance and turns a message into a JSON request. encrypt draws a fresh
 * UUID password per call, encrypts the message with it, encrypts that password with
 * publicKeyReceiver as the key, signs the encrypted message, and serializes the whole request with
 * Jackson.
 */
package de.jaldavo.ioespa.services.encryption;

import com.alamos.security.EncryptionController;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.firemergency.ioprint.requests.AlarmPrintEncryptedRequest;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;

import java.security.GeneralSecurityException;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Verschlüsselt alles, was an FE2 geht, wie FE2 es an IOprint schickt: Inhalt mit einem zufälligen Passwort,
 * das Passwort für den Schlüssel von FE2 (publicKeyReceiver), signiert mit dem privaten Schlüssel des Geräts
 */
@Service
public class EncryptionService {

	private final EncryptionController encryptionController = EncryptionController.getInstance();
	private final ObjectMapper objectMapper = new ObjectMapper();
	private final MqttConfig config;

	public EncryptionService(ConfigHolder configHolder) {
		this.config = configHolder.getMqttConfig();
		if (config != null) {
			savePrivatePublicKey(config.getPrivateKey(), config.getPublicKey());
		}
	}

	public void savePrivatePublicKey(String privateKey, String publicKey) {
		// Keys can also be replaced later through this method, for example after a new
		// configuration has been read.
		encryptionController.setKeys(privateKey, publicKey);
	}

	public String encrypt(String message) throws GeneralSecurityException, JsonProcessingException {
		String password = UUID.randomUUID().toString();

		AlarmPrintEncryptedRequest request = new AlarmPrintEncryptedRequest();
		request.setEncryptedMessage(encryptionController.encryptSymmetric(message, password));
		// encrypt needs an MQTT configuration, because config, which comes from the constructor,
		// is read here.
		request.setPassword(objectMapper.writeValueAsString(encryptionController.encryptSymmetric(password, config.getPublicKeyReceiver())));
		// The signature covers the encrypted message text, not the plaintext.
		request.setSignature(encryptionController.sign(request.getEncryptedMessage().getEncryptedMessage()));
		return objectMapper.writeValueAsString(request);
	}
}
