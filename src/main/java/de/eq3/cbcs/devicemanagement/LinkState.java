package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * State of a link to a partner: established, or a change still to be sent to the device.
 */
public enum LinkState {
	/**
	 * Every state except ESTABLISHED makes updateLinkConfigPending set linkConfigPending.
	 */
	ESTABLISHED(0),
	TO_BE_ADDED(1),
	TO_BE_ADDED_AND_CONFIGURED(2),
	TO_BE_CONFIGURED(3),
	TO_BE_REMOVED(4);

	private final int value;

	LinkState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * A number with no matching state throws InvalidEnumValueException.
	 */
	public static LinkState getByValue(int value) throws InvalidEnumValueException {
		for (LinkState constant : values()) {
			if (constant.value == value) {
				return constant;
			}
		}
		throw new InvalidEnumValueException("No LinkState with value " + value);
	}
}
