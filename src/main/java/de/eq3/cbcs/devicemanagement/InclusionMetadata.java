/*
 * Groups the device ID, key mode and inclusion key given to the constructor. The key array is kept
 * and returned as the same reference, so changes made to it show through.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;

/**
 * How a device was included: the key mode and the key.
 */
public class InclusionMetadata {

	private final String deviceId;
	private final InclusionKeyMode keyMode;
	private final byte[] inclusionKey;

	public InclusionMetadata(String deviceId, InclusionKeyMode keyMode, byte[] inclusionKey) {
		this.deviceId = deviceId;
		this.keyMode = keyMode;
		this.inclusionKey = inclusionKey;
	}

	public InclusionKeyMode getKeyMode() {
		return keyMode;
	}

	public byte[] getInclusionKey() {
		return inclusionKey;
	}
}
