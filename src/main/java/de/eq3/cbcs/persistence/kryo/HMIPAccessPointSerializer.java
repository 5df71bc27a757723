/*
 * Serializes access points for Kryo, storing the device type by its lookup key and minimum
 * firmware version instead of the whole object. On reading, the device type is resolved through
 * the shared device type map. An access point already in the shared access point map under the
 * same ID is updated in place and returned. Otherwise a new instance is returned without being
 * added to that map.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

/**
 * Writes an access point with its device type as manufacturer code, type ID and minimum firmware
 * version; reading updates the access point already in the shared access point map, if any.
 */
public class HMIPAccessPointSerializer extends Serializer<ShareableHMIPAccessPoint> {

	private final LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
	private final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;

	public HMIPAccessPointSerializer(Vertx vertx) {
		super();
		// A Vert.x local map of a given name is the same map for everything in this Vert.x
		// instance that asks for that name.
		this.accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		this.deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
	}

	@Override
	public void write(Kryo kryo, Output output, ShareableHMIPAccessPoint object) {
		// This order must match read exactly: two strings, three ints, then one long.
		output.writeString(object.getID());
		output.writeString(object.getAddress());
		output.writeInt(object.getDeviceType().getManufacturerCode());
		output.writeInt(object.getDeviceType().getId());
		output.writeInt(object.getDeviceType().getMinFirmwareVersion());
		output.writeLong(object.getFirstConnectionTime());
	}

	@Override
	public ShareableHMIPAccessPoint read(Kryo kryo, Input input, Class<ShareableHMIPAccessPoint> type) {
		String id = input.readString();
		String address = input.readString();
		int manufacturerCode = input.readInt();
		int deviceTypeId = input.readInt();
		int minFirmwareVersion = input.readInt();
		long firstConnectionTime = input.readLong();

		// Assumes the device type is registered, as HMIPDeviceSerializer does.
		DeviceType deviceType = deviceTypesMap.get(new DeviceTypeMapKey(manufacturerCode, deviceTypeId))
				.getDeviceTypeByVersion(minFirmwareVersion);

		// Updating the existing object keeps every holder of it in step with the stored data.
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(id);
		if (accessPoint == null) {
			return new ShareableHMIPAccessPoint(id, address, deviceType, firstConnectionTime);
		}
		accessPoint.setAddress(address);
		accessPoint.setDeviceType(deviceType);
		accessPoint.setFirstConnectionTime(firstConnectionTime);
		return accessPoint;
	}
}
