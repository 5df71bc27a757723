/*
 * Carries a string-keyed map under "string.object.map" beside the command type, for the access
 * point import and device import commands.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * A persistence command that carries a map of imported data.
 */
public class PersistenceMapStringObjectCommandDTO extends PersistenceBaseCommandDTO
{
    /**
     * Holds whatever the import contains; this class neither checks nor reads its entries.
     */
    private Map<String, Object> stringObjectMap;

    public PersistenceMapStringObjectCommandDTO()
    {
    }

    public PersistenceMapStringObjectCommandDTO(final PersistenceCommandType commandType, final Map<String, Object> stringObjectMap)
    {
        super(commandType);
        this.stringObjectMap = stringObjectMap;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // getMap gives the map of the nested object. A message without the key fails here.
        this.stringObjectMap = json.getJsonObject("string.object.map").getMap();
    }

    public Map<String, Object> getStringObjectMap()
    {
        return this.stringObjectMap;
    }

    @Override
    public JsonObject toJson()
    {
        return super.toJson().put("string.object.map", new JsonObject(this.stringObjectMap));
    }
}
