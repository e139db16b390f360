/* Stand-in for FE2's shared model class of the same name (the maker's library, served by no registry). */
package de.jaldavo.firemergency.security;

public class SymmetricEncryptionResult {

	private String encryptedMessage;
	private String salt;
	private String iv;

	public SymmetricEncryptionResult() {
	}

	public SymmetricEncryptionResult(String encryptedMessage, String salt, String iv) {
		this.encryptedMessage = encryptedMessage;
		this.salt = salt;
		this.iv = iv;
	}

	public String getEncryptedMessage() {
		return encryptedMessage;
	}

	public void setEncryptedMessage(String encryptedMessage) {
		this.encryptedMessage = encryptedMessage;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}
}
