package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An access point: its ID and address, the device type of its local adapter, when it first
 * connected, and the devices that use it.
 */
public class ShareableHMIPAccessPoint implements Shareable {

	private final String id;
	private String address;
	private DeviceType deviceType;
	private long firstConnectionTime;
	/**
	 * ConcurrentHashMap takes no null keys or values, so a device whose ID is null makes addDevice
	 * throw.
	 */
	private final Map<String, ShareableHMIPDevice> devices = new ConcurrentHashMap<>();

	/**
	 * The maintenance channel configuration of each device loaded from persistence, by device ID.
	 */
	private final Map<String, JsonObject> maintenanceConfigurations = new ConcurrentHashMap<>();

	public ShareableHMIPAccessPoint(String id, String address, DeviceType deviceType, long firstConnectionTime) {
		this.id = id;
		this.address = address;
		this.deviceType = deviceType;
		this.firstConnectionTime = firstConnectionTime;
	}

	public String getID() {
		return id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public long getFirstConnectionTime() {
		return firstConnectionTime;
	}

	public void setFirstConnectionTime(long firstConnectionTime) {
		this.firstConnectionTime = firstConnectionTime;
	}

	public void addDevice(ShareableHMIPDevice device) {
		// A device whose ID is already present replaces the earlier one.
		devices.put(device.getID(), device);
	}

	/**
	 * Adds a device loaded from persistence together with the configuration of its maintenance
	 * channel.
	 */
	public void addExistingDevice(ShareableHMIPDevice device, JsonObject maintenanceConfiguration) {
		// The device is added first, so a null configuration throws only after the device is
		// already in the map.
		addDevice(device);
		maintenanceConfigurations.put(device.getID(), maintenanceConfiguration);
	}
}
