/*
 * Lists the inclusion states with their stored ints 0 to 2. getByValue turns a stored int back
 * into its constant and throws InvalidEnumValueException for any other int, such as 3.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Whether a device belongs to the system.
 */
public enum InclusionState {
	UNKNOWN(0),
	INCLUDED(1),
	TO_BE_EXCLUDED(2);

	private final int value;

	InclusionState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static InclusionState getByValue(int value) throws InvalidEnumValueException {
		for (InclusionState constant : values()) {
			if (constant.value == value) {
				return constant;
			}
		}
		throw new InvalidEnumValueException("No InclusionState with value " + value);
	}
}
