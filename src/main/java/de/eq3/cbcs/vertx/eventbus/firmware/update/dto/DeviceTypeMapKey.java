/*
 * Immutable pair of manufacturer code and device type, usable as a hash map key and, being
 * Shareable, in Vert.x local maps; two keys are equal when both numbers match.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto;

import io.vertx.core.shareddata.Shareable;

/**
 * Key of a device type: its manufacturer code and its device type number.
 */
public class DeviceTypeMapKey implements Shareable {

    private final int manufacturerCode;
    private final int deviceType;

    public DeviceTypeMapKey(int manufacturerCode, int deviceType) {
        this.manufacturerCode = manufacturerCode;
        this.deviceType = deviceType;
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DeviceTypeMapKey)) {
            return false;
        }
        DeviceTypeMapKey key = (DeviceTypeMapKey) other;
        return manufacturerCode == key.manufacturerCode && deviceType == key.deviceType;
    }

    @Override
    public int hashCode() {
        // Built from both numbers, so equal keys always hash alike, as equals needs.
        return 31 * manufacturerCode + deviceType;
    }

    @Override
    public String toString() {
        // Prints as manufacturer code and device type joined by a colon, e.g. "1:65".
        return manufacturerCode + ":" + deviceType;
    }
}
