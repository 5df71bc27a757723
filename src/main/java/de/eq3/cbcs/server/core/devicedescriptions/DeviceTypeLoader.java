/*
 * Reads the device type list from the JSON resource on the classpath with Gson and groups its
 * entries by manufacturer code and type ID. Each group is stored as a ShareableDeviceTypeList in
 * the Vert.x local map "devicemanagement.hmip.devicetypes", where getAccessPointObjectFromDbObject
 * looks types up. That map must therefore be filled before access points are built from imported
 * data.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the device types shipped in devicetypes.json into the shared device type map.
 */
public class DeviceTypeLoader {

	private static final String DEVICE_TYPES_RESOURCE = "/devicetypes.json";

	private DeviceTypeLoader() {
	}

	/**
	 * Puts one ShareableDeviceTypeList per manufacturer code and type ID into
	 * "devicemanagement.hmip.devicetypes".
	 */
	public static void loadDeviceTypes(Vertx vertx) throws IOException {
		List<DeviceType> deviceTypes;
		// Try-with-resources closes the reader and its stream even when parsing throws; an
		// IOException goes to the caller.
		try (Reader reader = new InputStreamReader(DeviceTypeLoader.class.getResourceAsStream(DEVICE_TYPES_RESOURCE), StandardCharsets.UTF_8)) {
			// The anonymous TypeToken keeps the generic List<DeviceType> type, so Gson builds
			// DeviceType elements.
			deviceTypes = new Gson().fromJson(reader, new TypeToken<List<DeviceType>>() {
			}.getType());
		}
		Map<DeviceTypeMapKey, List<DeviceType>> versionsByKey = new HashMap<>();
		for (DeviceType deviceType : deviceTypes) {
			// All versions of one type share a key, so two entries with manufacturer 1 and ID 5
			// end in one list of two.
			versionsByKey.computeIfAbsent(new DeviceTypeMapKey(deviceType.getManufacturerCode(), deviceType.getId()), key -> new ArrayList<>())
					.add(deviceType);
		}
		LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
		// Put replaces a list already stored under the same key.
		versionsByKey.forEach((key, versions) -> deviceTypesMap.put(key, new ShareableDeviceTypeList(versions)));
	}
}
