package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import io.vertx.core.shareddata.Shareable;

import java.util.List;

/**
 * The versions of one device type; each is valid from its minimum firmware version up to the
 * next one's.
 */
public class ShareableDeviceTypeList implements Shareable {

	private final List<DeviceType> deviceTypes;

	public ShareableDeviceTypeList(List<DeviceType> deviceTypes) {
		this.deviceTypes = deviceTypes;
	}

	/**
	 * @return the type with the highest minimum firmware version not above the given version, or
	 *         null when every type needs a higher version
	 */
	public DeviceType getDeviceTypeByVersion(int firmwareVersion) {
		DeviceType validType = null;
		for (DeviceType deviceType : deviceTypes) {
			// Example: minimums 100 and 200 give the 100 type for firmware 150, the 200 type for
			// 250 and null for 50; on equal minimums the first in the list wins.
			if (deviceType.getMinFirmwareVersion() <= firmwareVersion
					&& (validType == null || deviceType.getMinFirmwareVersion() > validType.getMinFirmwareVersion())) {
				validType = deviceType;
			}
		}
		return validType;
	}
}
