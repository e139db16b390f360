/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.ioprint.requests;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

public class AlarmPrintEncryptedRequest {

	private String id;
	private String timestamp;
	private SymmetricEncryptionResult encryptedMessage;
	/** JSON of a SymmetricEncryptionResult holding the password of encryptedMessage */
	private String password;
	private String signature;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public SymmetricEncryptionResult getEncryptedMessage() {
		return encryptedMessage;
	}

	public void setEncryptedMessage(SymmetricEncryptionResult encryptedMessage) {
		this.encryptedMessage = encryptedMessage;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
