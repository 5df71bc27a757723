package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A command to the persistence service {@code persistence.hmip}, sent on the event bus as JSON.
 */
public interface IPersistenceCommandDTO
{
    /**
     * Fills a DTO that starts empty; toJson must write the keys that init reads.
     */
    void init(JsonObject json);

    PersistenceCommandType getCommandType();

    JsonObject toJson();
}
