package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The kind of key a device was included with; 0 is no mode, it stands for "no inclusion metadata".
 */
public enum InclusionKeyMode {
	INDIVIDUAL_KEY(1);

	private final int value;

	InclusionKeyMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Checks every constant; 0 and any other unknown value throw InvalidEnumValueException rather
	 * than returning null.
	 */
	public static InclusionKeyMode getByValue(int value) throws InvalidEnumValueException {
		for (InclusionKeyMode constant : values()) {
			if (constant.value == value) {
				return constant;
			}
		}
		throw new InvalidEnumValueException("No InclusionKeyMode with value " + value);
	}
}
