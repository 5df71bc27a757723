package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * When the receiver of a device listens; the value is a byte, as it is stored.
 */
public enum ListenerMode {
	NON_LISTENER((byte) 0),
	PERMANENT_LISTENER((byte) 1),
	BURST_LISTENER((byte) 2),
	PERMANENT_LISTENER_WIRED((byte) 3);

	private final byte value;

	ListenerMode(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * The int is compared with the widened byte, so 3 gives PERMANENT_LISTENER_WIRED and 259
	 * throws instead of wrapping to 3.
	 */
	public static ListenerMode getByValue(int value) throws InvalidEnumValueException {
		for (ListenerMode constant : values()) {
			if (constant.value == value) {
				return constant;
			}
		}
		throw new InvalidEnumValueException("No ListenerMode with value " + value);
	}
}
