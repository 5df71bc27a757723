/*
 * Lists the live firmware update states with the int each is stored as. getByValue searches
 * values() to turn a stored int back into a constant and throws InvalidEnumValueException for any
 * int without one, which here is every value but 0.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * State of the live firmware update of a device.
 */
public enum HMIPDeviceFirmwareLiveUpdateState {
	UP_TO_DATE(0);

	private final int value;

	HMIPDeviceFirmwareLiveUpdateState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static HMIPDeviceFirmwareLiveUpdateState getByValue(int value) throws InvalidEnumValueException {
		for (HMIPDeviceFirmwareLiveUpdateState constant : values()) {
			if (constant.value == value) {
				return constant;
			}
		}
		throw new InvalidEnumValueException("No HMIPDeviceFirmwareLiveUpdateState with value " + value);
	}
}
