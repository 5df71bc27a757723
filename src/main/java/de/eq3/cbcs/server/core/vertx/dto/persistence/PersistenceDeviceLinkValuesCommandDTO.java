/*
 * Adds a map of link parameter values under "values" to a link command. It serves the
 * add-with-config command and the three link save commands.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * A persistence command that saves configuration values of a link.
 */
public class PersistenceDeviceLinkValuesCommandDTO extends PersistenceDeviceLinkCommandDTO
{
    private Map<String, Object> values;

    public PersistenceDeviceLinkValuesCommandDTO()
    {
    }

    public PersistenceDeviceLinkValuesCommandDTO(final PersistenceCommandType commandType, final String deviceId, final int channelIndex,
            final String secondDeviceId, final int secondChannelIndex, final Map<String, Object> values)
    {
        super(commandType, deviceId, channelIndex, secondDeviceId, secondChannelIndex);
        this.values = values;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // Reads the map of the nested object. As with the channel values command, "values" must be
        // present.
        this.values = json.getJsonObject("values").getMap();
    }

    public Map<String, Object> getValues()
    {
        return this.values;
    }

    /**
     * values must be set, by the constructor or by init, before it can be wrapped into a JSON
     * object.
     */
    @Override
    public JsonObject toJson()
    {
        return super.toJson().put("values", new JsonObject(this.values));
    }
}
