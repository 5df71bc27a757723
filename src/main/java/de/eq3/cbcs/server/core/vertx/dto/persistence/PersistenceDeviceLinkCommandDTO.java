/*
 * Names a link by its two ends. The first is the device and channel taken from the channel
 * command; the second is stored under "second.device.id" and "second.channel.index".
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about the link from a channel of a device to a channel of a second device.
 */
public class PersistenceDeviceLinkCommandDTO extends PersistenceDeviceChannelCommandDTO
{
    private String secondDeviceId;
    /**
     * A plain int, so a new no-arg instance holds 0 until init runs.
     */
    private int secondChannelIndex;

    public PersistenceDeviceLinkCommandDTO()
    {
    }

    /**
     * The first three arguments go up the class chain; only the second end is stored here.
     */
    public PersistenceDeviceLinkCommandDTO(final PersistenceCommandType commandType, final String deviceId, final int channelIndex,
            final String secondDeviceId, final int secondChannelIndex)
    {
        super(commandType, deviceId, channelIndex);
        this.secondDeviceId = secondDeviceId;
        this.secondChannelIndex = secondChannelIndex;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        this.secondDeviceId = json.getString("second.device.id");
        // Unboxing the Integer means a message without the second channel index throws
        // NullPointerException.
        this.secondChannelIndex = json.getInteger("second.channel.index");
    }

    public String getSecondDeviceId()
    {
        return this.secondDeviceId;
    }

    public int getSecondChannelIndex()
    {
        return this.secondChannelIndex;
    }

    @Override
    public JsonObject toJson()
    {
        return super.toJson().put("second.device.id", this.secondDeviceId).put("second.channel.index", this.secondChannelIndex);
    }
}
