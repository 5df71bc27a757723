/*
 * Adds the access point id to the base command's JSON, under "accesspoint.id".
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about one access point.
 */
public class PersistenceAccessPointCommandDTO extends PersistenceBaseCommandDTO
{
    private String accessPointId;

    /**
     * Stays empty until init fills it; PersistenceCommandType creates instances this way for the
     * access point commands.
     */
    public PersistenceAccessPointCommandDTO()
    {
    }

    public PersistenceAccessPointCommandDTO(final PersistenceCommandType commandType, final String accessPointId)
    {
        super(commandType);
        this.accessPointId = accessPointId;
    }

    /**
     * The base class reads the command type first. A missing id gives null.
     */
    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        this.accessPointId = json.getString("accesspoint.id");
    }

    public String getAccessPointId()
    {
        return this.accessPointId;
    }

    @Override
    public JsonObject toJson()
    {
        return super.toJson().put("accesspoint.id", this.accessPointId);
    }
}
