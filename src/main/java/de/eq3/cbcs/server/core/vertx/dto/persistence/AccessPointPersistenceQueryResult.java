package de.eq3.cbcs.server.core.vertx.dto.persistence;

/**
 * Whether the persistence holds an access point: as its own record (primary), only as a device record (secondary), or not.
 */
public enum AccessPointPersistenceQueryResult
{
    IN_PERSISTENCE_PRIMARY,
    IN_PERSISTENCE_SECONDARY,
    /**
     * Neither record exists.
     */
    NOT_IN_PERSISTENCE
}
