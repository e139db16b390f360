/*
 * Checks a password-change request. Both entries must be non-blank and equal, and the first must
 * have at least six characters with a digit, an uppercase letter and a lowercase letter.
 * validatePass stores each check in its own field so callers can read which rule failed through
 * the getters. isValid combines them.
 */
package de.jaldavo.ioespa.rest.requests;

import org.apache.commons.lang3.StringUtils;

public class PasswordValidator {

	public static final int MIN_LENGTH = 6;

	private boolean hasDigit;
	private boolean hasCapital;
	private boolean hasLowerCase;
	private boolean lengthOk;
	private boolean passEquals;
	private boolean notEmpty;

	/**
	 * All six flags must hold. On a fresh instance they all start false, so this returns false
	 * until validatePass has succeeded.
	 */
	public boolean isValid() {
		return hasDigit && hasCapital && hasLowerCase && lengthOk && notEmpty && passEquals;
	}

	public boolean validatePass(PasswordChangeRequest request) {
		// isAnyBlank counts null, empty and whitespace-only strings as blank.
		setNotEmpty(!StringUtils.isAnyBlank(request.getFirst(), request.getSecond()));
		// StringUtils.equals is null-safe, so two null entries count as equal here while notEmpty
		// stays false.
		setPassEquals(StringUtils.equals(request.getFirst(), request.getSecond()));

		// On a null first entry, only notEmpty and passEquals are updated. Length and
		// character-class flags keep their previous values (false on a fresh instance).
		if (request.getFirst() == null) {
			return false;
		}

		setLengthOk(request.getFirst().length() >= MIN_LENGTH);
		boolean capitalFlag = false;
		boolean lowerCaseFlag = false;
		boolean numberFlag = false;
		// The else-if chain puts each character into at most one class, and characters in none
		// (such as '!') are ignored. "Abc123" sets capital from A, lower case from b and c, digit
		// from 1 to 3, and passes the length check at 6.
		for (int i = 0; i < request.getFirst().length(); i++) {
			final char ch = request.getFirst().charAt(i);

			if (Character.isDigit(ch)) {
				numberFlag = true;
			} else if (Character.isUpperCase(ch)) {
				capitalFlag = true;
			} else if (Character.isLowerCase(ch)) {
				lowerCaseFlag = true;
			}
		}
		setHasCapital(capitalFlag);
		setHasLowerCase(lowerCaseFlag);
		setHasDigit(numberFlag);
		return isValid();
	}

	public boolean isHasDigit() {
		return hasDigit;
	}

	public boolean isHasCapital() {
		return hasCapital;
	}

	public boolean isHasLowerCase() {
		return hasLowerCase;
	}

	public boolean isLengthOk() {
		return lengthOk;
	}

	public boolean isPassEquals() {
		return passEquals;
	}

	public boolean isNotEmpty() {
		return notEmpty;
	}

	public void setHasDigit(final boolean hasDigit) {
		this.hasDigit = hasDigit;
	}

	public void setHasCapital(final boolean hasCapital) {
		this.hasCapital = hasCapital;
	}

	public void setHasLowerCase(final boolean hasLowerCase) {
		this.hasLowerCase = hasLowerCase;
	}

	public void setLengthOk(final boolean lengthOk) {
		this.lengthOk = lengthOk;
	}

	public void setPassEquals(final boolean passEquals) {
		this.passEquals = passEquals;
	}

	public void setNotEmpty(final boolean notEmpty) {
		this.notEmpty = notEmpty;
	}
}
