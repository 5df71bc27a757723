/*
 * Holds shared constants for HMIP access point updates: one map name string and, for each of five
 * access point types, a type name string paired with a DeviceTypeMapKey.
 */
package de.eq3.ccu.hmip.accesspoint.update.util;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

/**
 * This class contains common HMIP access point update constants
 */
public class AccessPointUpdateConstants {

    public static final String ACCESSPOINT_FIRMWARE_PACK_DATA_BY_DEVICETYPE_MAP = "accesspoint.firmware.pack.data.by.devicetype.map";


    // HAP
    public static final String TYPE_HMIP_HAP = "HMIP-HAP";
    /**
     * Each TYPE_ string is followed by its DeviceTypeMapKey; all five keys share the first
     * argument 1 and differ only in the second, so only the second value tells the types apart.
     */
    public static final DeviceTypeMapKey MAPKEY_HAP = new DeviceTypeMapKey(1, 270);
    // HAP JS1
    public static final String TYPE_HMIP_HAP_JS1 = "HMIP-HAP-JS1";
    public static final DeviceTypeMapKey MAPKEY_HAP_JS1 = new DeviceTypeMapKey(1, 492);
    // DRAP
    public static final String TYPE_HMIPW_DRAP = "HMIPW-DRAP";
    public static final DeviceTypeMapKey MAPKEY_DRAP = new DeviceTypeMapKey(1, 349);
    // HAP 2
    public static final String TYPE_HMIP_HAP2 = "HMIP-HAP2";
    public static final DeviceTypeMapKey MAPKEY_HAP2 = new DeviceTypeMapKey(1, 572);
    // HAP 2 A
    public static final String TYPE_HMIP_HAP2_A = "HMIP-HAP2-A";
    public static final DeviceTypeMapKey MAPKEY_HAP2_A = new DeviceTypeMapKey(1, 573);

}
