/*
 * Holds the metadata of one access point, built by parseConfigData from a JSON object whose nested
 * "data" object gives SGTIN, manufacturer code, device type and application version as strings.
 * The setters are public too, so an instance can also be filled field by field.
 */
package de.eq3.ccu.hmip.accesspoint.update.util.hawkbit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.eq3.cbcs.util.core.FirmwareVersion;

import io.vertx.core.json.JsonObject;

/**
 * Jackson skips unknown JSON properties when binding this class, so extra fields in the input
 * don't fail binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessPointMetaData {

    private static final String KEY_DATA = "data";
    private static final String KEY_SGTIN = "SGTIN";
    private static final String KEY_MANUFACTURER_CODE = "Manufacturer";
    private static final String KEY_DEVICE_TYPE = "Device_Type";
    private static final String KEY_APPLICATION_VERSION = "APP_Version";

    private String sgtin;
    private int manufacturerCode;
    private int deviceType;
    private FirmwareVersion applicationVersion;

    public String getSgtin() {
        return sgtin;
    }


    public void setSgtin(String sgtin) {
        this.sgtin = sgtin;
    }


    public int getManufacturerCode() {
        return manufacturerCode;
    }


    public void setManufacturerCode(int manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }


    public int getDeviceType() {
        return deviceType;
    }


    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }


    public FirmwareVersion getApplicationVersion() {
        return applicationVersion;
    }


    public void setApplicationVersion(FirmwareVersion applicationVersion) {
        this.applicationVersion = applicationVersion;
    }


    public static AccessPointMetaData parseConfigData(JsonObject json) {
        AccessPointMetaData metaData = new AccessPointMetaData();

        // Vert.x getJsonObject returns null for a missing key, so input without "data" makes the
        // next line throw NullPointerException.
        JsonObject data = json.getJsonObject(KEY_DATA);
        metaData.setSgtin(data.getString(KEY_SGTIN));
        // Integer.decode accepts decimal, hex with a 0x or # prefix, and octal with a leading 0;
        // for example "0x1F" gives 31. A null string throws NullPointerException and a malformed
        // one throws NumberFormatException.
        metaData.setManufacturerCode(Integer.decode(data.getString(KEY_MANUFACTURER_CODE)));
        metaData.setDeviceType(Integer.decode(data.getString(KEY_DEVICE_TYPE)));
        metaData.setApplicationVersion(new FirmwareVersion(data.getString(KEY_APPLICATION_VERSION)));

        return metaData;
    }
}
