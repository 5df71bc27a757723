/*
 * Adds the device id under "device.id" to the base command; the channel and link commands build on
 * it.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about one device.
 */
public class PersistenceDeviceCommandDTO extends PersistenceBaseCommandDTO
{
    private String deviceId;

    /**
     * Left empty for PersistenceCommandType, which creates it for device-wide commands before
     * calling init.
     */
    public PersistenceDeviceCommandDTO()
    {
    }

    public PersistenceDeviceCommandDTO(final PersistenceCommandType commandType, final String deviceId)
    {
        super(commandType);
        this.deviceId = deviceId;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // A missing id gives null rather than an error.
        this.deviceId = json.getString("device.id");
    }

    public String getDeviceId()
    {
        return this.deviceId;
    }

    @Override
    public JsonObject toJson()
    {
        return super.toJson().put("device.id", this.deviceId);
    }
}
