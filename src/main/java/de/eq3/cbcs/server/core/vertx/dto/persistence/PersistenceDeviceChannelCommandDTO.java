/*
 * Extends the device command with a channel index under "channel.index". It is the base for the
 * channel value commands and the link commands.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about one channel of a device.
 */
public class PersistenceDeviceChannelCommandDTO extends PersistenceDeviceCommandDTO
{
    private int channelIndex;

    public PersistenceDeviceChannelCommandDTO()
    {
    }

    public PersistenceDeviceChannelCommandDTO(final PersistenceCommandType commandType, final String deviceId, final int channelIndex)
    {
        super(commandType, deviceId);
        this.channelIndex = channelIndex;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // getInteger yields an Integer that is unboxed here, so a message without a channel index
        // throws NullPointerException.
        this.channelIndex = json.getInteger("channel.index");
    }

    public int getChannelIndex()
    {
        return this.channelIndex;
    }

    @Override
    public JsonObject toJson()
    {
        return super.toJson().put("channel.index", this.channelIndex);
    }
}
