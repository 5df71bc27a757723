/*
 * Maps each persistence command to the DTO class its message is read into, through one constructor
 * reference per constant. A receiver reads "command.type", resolves the constant with valueOf,
 * takes a fresh DTO from getCommandDTO and calls its init with the whole message. The type travels
 * as the constant's name, so renaming a constant changes the message text that both sides must
 * agree on.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import java.util.function.Supplier;

/**
 * The commands of the persistence service; each one knows the DTO class its message is read into.
 */
public enum PersistenceCommandType
{
    PERSISTENCE_COMMAND_ADD_ACESS_POINT(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_ACESS_POINT(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_DELETE_ACESS_POINT(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES(PersistenceAccessPointCommandDTO::new),
    /**
     * Carries nothing but the type: no access point id.
     */
    PERSISTENCE_COMMAND_LOAD_ACESS_POINTS(PersistenceBaseCommandDTO::new),
    PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_ADD_ACCESS_POINT_FROM_IMPORT(PersistenceMapStringObjectCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_BLACKLIST(PersistenceBaseCommandDTO::new),

    /**
     * These loads name only the access point. HMIPTRXInitialResponseListener reads the reply to
     * the all-keys load as AccessPointAllKeysExchangeDTO.
     */
    PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA(PersistenceAccessPointCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA(PersistenceAccessPointCommandDTO::new),
    /**
     * Both saves share one DTO class, so the backbone key also travels in the encrypted network
     * key field.
     */
    PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA(PersistenceAccessPointNetworkKeyExchangeCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA(PersistenceAccessPointNetworkKeyExchangeCommandDTO::new),

    PERSISTENCE_COMMAND_ADD_DEVICE(PersistenceDeviceCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE(PersistenceDeviceCommandDTO::new),
    PERSISTENCE_COMMAND_DELETE_DEVICE(PersistenceDeviceCommandDTO::new),
    PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST(PersistenceDeviceCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_DEVICES(PersistenceBaseCommandDTO::new),
    PERSISTENCE_COMMAND_GET_DEVICES_FOR_EXPORT(PersistenceBaseCommandDTO::new),
    PERSISTENCE_COMMAND_ADD_DEVICES_FROM_IMPORT(PersistenceMapStringObjectCommandDTO::new),

    /**
     * The configuration saves carry a map of channel values; the loads below name only the device
     * and the channel.
     */
    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION(PersistenceDeviceChannelValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION(PersistenceDeviceChannelValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION(PersistenceDeviceChannelValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION(PersistenceDeviceChannelValuesCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION(PersistenceDeviceChannelCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION(PersistenceDeviceChannelCommandDTO::new),

    /**
     * Link commands name both ends; only those with values or config also carry a map.
     */
    PERSISTENCE_COMMAND_ADD_DEVICE_LINK(PersistenceDeviceLinkCommandDTO::new),
    PERSISTENCE_COMMAND_ADD_DEVICE_LINK_WITH_CONFIG(PersistenceDeviceLinkValuesCommandDTO::new),
    PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK(PersistenceDeviceLinkCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_LINK(PersistenceDeviceLinkValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK(PersistenceDeviceLinkValuesCommandDTO::new),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION(PersistenceDeviceLinkValuesCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_DEVICE_LINK(PersistenceDeviceLinkCommandDTO::new),
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK(PersistenceDeviceLinkCommandDTO::new);

    private final Supplier<IPersistenceCommandDTO> commandDTOSupplier;

    PersistenceCommandType(final Supplier<IPersistenceCommandDTO> commandDTOSupplier)
    {
        this.commandDTOSupplier = commandDTOSupplier;
    }

    /**
     * A new, empty DTO of the class that a message of this command is read into.
     */
    public IPersistenceCommandDTO getCommandDTO()
    {
        // Returns a new instance on each call, so a DTO is never shared between messages. Example:
        // PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION gives a
        // PersistenceDeviceChannelCommandDTO, whose init then reads the command type, the device
        // id and the channel index.
        return this.commandDTOSupplier.get();
    }
}
