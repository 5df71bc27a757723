package de.eq3.cbcs.devicedescription;

/**
 * A device type as the device type data describes it: manufacturer, type number, the lowest
 * firmware version it is valid for and the description of its channels.
 */
public class DeviceType {

	private int manufacturerCode;
	private int id;
	/**
	 * Together with manufacturerCode and id, this picks one version of a type.
	 * HMIPAccessPointSerializer writes all three to find that version again.
	 */
	private int minFirmwareVersion;
	private HMIPDeviceDescription deviceDescription;

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	public int getId() {
		return id;
	}

	public int getMinFirmwareVersion() {
		return minFirmwareVersion;
	}

	public HMIPDeviceDescription getDeviceDescription() {
		return deviceDescription;
	}
}
