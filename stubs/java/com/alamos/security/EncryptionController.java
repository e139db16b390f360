/*
 * Stand-in for com.alamos.security.EncryptionController from the maker's security library (served by no registry).
 * Real cryptography with the JDK: RSA keys as Base64 (X.509 / PKCS#8), SHA256withRSA signatures,
 * password-based encryption with PBKDF2 and AES-GCM. Holds this process's own key pair.
 */
package com.alamos.security;

import com.alamos.security.exceptions.SignatureException;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionController {

	private static final EncryptionController INSTANCE = new EncryptionController();
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static final int RSA_KEY_BITS = 2048;
	private static final int PBKDF2_ITERATIONS = 10_000;
	private static final int AES_KEY_BITS = 256;
	private static final int GCM_TAG_BITS = 128;
	private static final int SALT_BYTES = 16;
	private static final int IV_BYTES = 12;

	private final SecureRandom random = new SecureRandom();
	private String privateKey;
	private String publicKey;

	private EncryptionController() {
	}

	public static EncryptionController getInstance() {
		return INSTANCE;
	}

	/** @return a new RSA key pair as Base64: { private key, public key } */
	public static String[] generateKeyPair() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(RSA_KEY_BITS);
		KeyPair pair = generator.generateKeyPair();
		Base64.Encoder encoder = Base64.getEncoder();
		return new String[] { encoder.encodeToString(pair.getPrivate().getEncoded()), encoder.encodeToString(pair.getPublic().getEncoded()) };
	}

	public synchronized void setKeys(String privateKey, String publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public synchronized String getPublicKey() {
		return publicKey;
	}

	/** Signs data with this process's private key */
	public String sign(String data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/**
	 * @throws SignatureException when the public key cannot be read
	 * @throws java.security.SignatureException when the signature is no signature at all
	 */
	public boolean verifySignature(String data, String signature, String publicKey) throws SignatureException, GeneralSecurityException {
		PublicKey key;
		try {
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new SignatureException("Public key cannot be read", e);
		}
		Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
		verifier.initVerify(key);
		verifier.update(data.getBytes(StandardCharsets.UTF_8));
		try {
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (IllegalArgumentException e) {
			throw new java.security.SignatureException("Signature is not Base64", e);
		}
	}

	public SymmetricEncryptionResult encryptSymmetric(String message, String password) throws GeneralSecurityException {
		byte[] salt = new byte[SALT_BYTES];
		byte[] iv = new byte[IV_BYTES];
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
		Base64.Encoder encoder = Base64.getEncoder();
		return new SymmetricEncryptionResult(encoder.encodeToString(cipher.doFinal(message.getBytes(StandardCharsets.UTF_8))),
				encoder.encodeToString(salt), encoder.encodeToString(iv));
	}

	public String decryptSymmetric(SymmetricEncryptionResult encrypted, String password) throws GeneralSecurityException {
		Base64.Decoder decoder = Base64.getDecoder();
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, decoder.decode(encrypted.getSalt()), decoder.decode(encrypted.getIv()));
		return new String(cipher.doFinal(decoder.decode(encrypted.getEncryptedMessage())), StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, AES_KEY_BITS);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
		return cipher;
	}
}
