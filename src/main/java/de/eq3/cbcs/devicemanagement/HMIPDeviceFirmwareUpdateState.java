/*
 * Lists the firmware update states with their stored ints. getByValue maps a stored int back by a
 * linear search of values() and throws InvalidEnumValueException when no constant has that int, as
 * for 1.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * State of the firmware update of a device.
 */
public enum HMIPDeviceFirmwareUpdateState {
	UP_TO_DATE(0);

	private final int value;

	HMIPDeviceFirmwareUpdateState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static HMIPDeviceFirmwareUpdateState getByValue(int value) throws InvalidEnumValueException {
		for (HMIPDeviceFirmwareUpdateState constant : values()) {
			if (constant.value == value) {
				return constant;
			}
		}
		throw new InvalidEnumValueException("No HMIPDeviceFirmwareUpdateState with value " + value);
	}
}
