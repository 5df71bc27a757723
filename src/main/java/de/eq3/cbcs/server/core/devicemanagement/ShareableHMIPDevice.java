package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.shareddata.Shareable;

/**
 * A device that is kept in the shared device map itself, not as a copy.
 */
public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

	/**
	 * Being Shareable, it goes into Vert.x local maps without copying, so every reader of the map
	 * sees changes made through its setters.
	 */
	public ShareableHMIPDevice(String id, HMIPDeviceDescription deviceDescription, String address, int firmwareVersion, int securityCounter,
			byte telegramCounter, ListenerMode listenerMode, DeviceType deviceType) {
		super(id, deviceDescription, address, firmwareVersion, securityCounter, telegramCounter, listenerMode, deviceType);
	}
}
