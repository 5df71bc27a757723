package de.eq3.cbcs.protocol.hmip;

/**
 * Thrown when a value matches no constant of an enum.
 */
public class InvalidEnumValueException extends Exception {

	/**
	 * Checked, so each getByValue caller must handle an unknown value.
	 */
	public InvalidEnumValueException(String message) {
		super(message);
	}
}
