/*
 * Starts the command DTO chain: every subclass calls this init and toJson first, so each message
 * carries its type under "command.type".
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command that carries nothing but its type.
 */
public class PersistenceBaseCommandDTO implements IPersistenceCommandDTO
{
    private PersistenceCommandType commandType;

    public PersistenceBaseCommandDTO()
    {
    }

    public PersistenceBaseCommandDTO(final PersistenceCommandType commandType)
    {
        this.commandType = commandType;
    }

    /**
     * valueOf needs the exact constant name. An unknown or missing type throws instead of giving a
     * command.
     */
    @Override
    public void init(final JsonObject json)
    {
        this.commandType = PersistenceCommandType.valueOf(json.getString("command.type"));
    }

    @Override
    public PersistenceCommandType getCommandType()
    {
        return this.commandType;
    }

    @Override
    public JsonObject toJson()
    {
        return new JsonObject().put("command.type", this.commandType.name());
    }
}
