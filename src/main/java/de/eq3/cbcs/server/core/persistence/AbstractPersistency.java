package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointAllKeysExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * The persistence service {@code persistence.hmip}: what a storage implements, and the handling of
 * replies, configurations and links that every storage shares.
 */
public abstract class AbstractPersistency extends AbstractVerticle
{
    /**
     * getClass() names the logger after the concrete storage, not this class.
     */
    protected final IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    public abstract void loadAllAccessPoints();

    public abstract JsonObject loadAccessPointWithDevices(String accessPointId);

    public abstract void loadAllDevices();

    public abstract void saveDevice(PersistentDevice device);

    public abstract void saveAccessPointBlackList();

    public abstract PersistentDevice loadSpecificDevice(ShareableHMIPDevice device);

    /**
     * @return the stored record of the device, or a new empty one
     */
    public abstract PersistentDevice loadSpecificDevice(ShareableHMIPDevice device, boolean fetchConfigOnly);

    public abstract void saveNetworkKeyExchangeData(String accessPointId, AccessPointNetworkKeyExchangeDTO keyExchangeDTO, boolean backbone);

    public abstract AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(String accessPointId, boolean backbone);

    public abstract AccessPointAllKeysExchangeDTO loadAllKeyExchangeData(String accessPointId);

    protected void replyIfNeeded(final Message<JsonObject> message, final JsonObject response)
    {
        // Vert.x sets no reply address when the sender expects no answer, as with publish or send
        // without a reply handler, so no reply is sent then.
        if (message.replyAddress() != null)
        {
            message.reply(response);
        }
    }

    protected void replyWithEmptyResponseIfNeeded(final Message<JsonObject> message)
    {
        this.replyIfNeeded(message, new JsonObject());
    }

    /**
     * An access point from imported data: "id", "address", "manufacturerCode" and "deviceTypeId"
     * with the "firmwareVersion" that selects its device type, and "firstConnectionTime".
     */
    public static ShareableHMIPAccessPoint getAccessPointObjectFromDbObject(final Vertx vertx, final Map<String, Object> accessPointData)
    {
        // The type comes from the shared map filled by DeviceTypeLoader; a firmware version below
        // every minimum gives a null device type.
        final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
        final DeviceType deviceType = deviceTypes.get(new DeviceTypeMapKey((Integer) accessPointData.get("manufacturerCode"),
                (Integer) accessPointData.get("deviceTypeId"))).getDeviceTypeByVersion((Integer) accessPointData.get("firmwareVersion"));

        // firstConnectionTime is read as any Number, so an Integer works as well as a Long;
        // manufacturerCode, deviceTypeId and firmwareVersion must be Integer values.
        return new ShareableHMIPAccessPoint((String) accessPointData.get("id"), (String) accessPointData.get("address"), deviceType,
                ((Number) accessPointData.get("firstConnectionTime")).longValue());
    }

    /**
     * This server keeps no information on access points beyond the shared access point map, so
     * nothing is added here.
     */
    protected void addAccessPointToCompoundInformation(final ShareableHMIPAccessPoint accessPoint)
    {
    }

    /**
     * Each access point without a device of its own ID gets one of its local adapter's device type,
     * which is added to the access point and persisted with the default configuration.
     */
    protected void addLocalAdapterDeviceIfNeeded()
    {
        final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        final LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        // Access points that already have a device of their own ID are skipped, so running this
        // again adds nothing twice.
        for (final ShareableHMIPAccessPoint accessPoint : accessPoints.values())
        {
            if (devices.containsKey(accessPoint.getID()))
            {
                continue;
            }

            final DeviceType deviceType = accessPoint.getDeviceType();
            // The new device starts at the type's minimum firmware version, with both counters at
            // 0 and as permanent listener.
            final ShareableHMIPDevice device = new ShareableHMIPDevice(accessPoint.getID(), deviceType.getDeviceDescription(), accessPoint.getAddress(),
                    deviceType.getMinFirmwareVersion(), 0, (byte) 0, ListenerMode.PERMANENT_LISTENER, deviceType);
            // The access point, the shared device map and the access point's device list all hold
            // the device before it is saved.
            device.setAccessPoint(accessPoint);
            devices.put(device.getID(), device);
            accessPoint.addDevice(device);

            final PersistentDevice persistentDevice = new PersistentDevice(device);
            // One default channel configuration is added for each channel, from 0 up.
            for (int i = 0; i < device.getChannelList().size(); i++)
            {
                persistentDevice.getConfiguration().addChannelConfiguration(device, i);
            }
            this.saveDevice(persistentDevice);

            logger.debug("AP {}: Local adapter device added", accessPoint.getID());
        }
    }

    /**
     * A record without a device has nothing to persist.
     */
    protected boolean skipDevicePersisting(final PersistentDevice device)
    {
        return device.getDevice() == null;
    }

    /**
     * Removes from the configuration and the pending configuration every value of a parameter that
     * the channel does not describe.
     *
     * @return true when a value was removed
     */
    protected boolean removeUndefinedConfigurationParameter(final PersistentDevice persistentDevice)
    {
        final ShareableHMIPDevice device = persistentDevice.getDevice();
        boolean removed = false;

        try
        {
            for (final PersistentDeviceConfiguration configuration : List.of(persistentDevice.getConfiguration(), persistentDevice.getPendingConfiguration()))
            {
                // Only channels both stored and present on the device are checked; stored entries
                // beyond the device's channel count are kept.
                for (int i = 0; i < configuration.getConfigurationSize() && i < device.getChannelList().size(); i++)
                {
                    final IChannel channel = device.getChannel(i);
                    // |= keeps the flag set once any channel had a removal; removeIf on the key
                    // set removes from the stored map itself.
                    removed |= configuration.getConfigurationValues(i).getMap().keySet().removeIf(name -> channel.getConfigurationParameter(name) == null);
                }
            }
        }
        catch (InvalidChannelIndexException e)
        {
            // The exception ends the cleanup; removals made before it are still reported.
            logger.error("DEV {}: The configuration could not be cleaned up", device.getID(), e);
        }

        return removed;
    }

    /**
     * Removes the configurations and pending configurations of links the device no longer has.
     *
     * @return true when a configuration was removed
     */
    protected boolean cleanupAndUpdateLinkConfigurationParameter(final PersistentDevice persistentDevice)
    {
        final ShareableHMIPDevice device = persistentDevice.getDevice();
        final boolean removed = persistentDevice.getLinkConfigurations().removeIf(configuration -> !configuration.isLinkOf(device));

        // The pending list is cleaned before || is evaluated, so it is cleaned even when removed
        // is already true.
        return persistentDevice.getPendingLinkConfigurations().removeIf(configuration -> !configuration.isLinkOf(device)) || removed;
    }

    protected void updateAndNotifyChannelOperationMode(final PersistentDevice persistentDevice)
    {
        this.updateChannelsByParameter(persistentDevice, "CHANNEL_OPERATION_MODE", IChannel::setChannelOperationMode);
    }

    protected void updateAndNotifyControlRepresentation(final PersistentDevice persistentDevice)
    {
        this.updateChannelsByParameter(persistentDevice, "CONTROL_REPRESENTATION", IChannel::setControlRepresentation);
    }

    protected void updateAndNotifyReferenceHeight(final PersistentDevice persistentDevice)
    {
        this.updateChannelsByParameter(persistentDevice, "REFERENCE_HEIGHT", IChannel::setReferenceHeight);
    }

    /**
     * Each channel whose configuration holds the parameter takes its value.
     */
    private void updateChannelsByParameter(final PersistentDevice persistentDevice, final String parameterName, final BiConsumer<IChannel, Object> update)
    {
        final ShareableHMIPDevice device = persistentDevice.getDevice();

        try
        {
            // Channels are walked up to the smaller of the stored channel count and the device's
            // channel count.
            for (int i = 0; i < persistentDevice.getConfiguration().getConfigurationSize() && i < device.getChannelList().size(); i++)
            {
                final Object value = persistentDevice.getConfiguration().getConfigurationValues(i).getValue(parameterName);
                // A missing parameter gives null and leaves the channel as it is.
                if (value != null)
                {
                    update.accept(device.getChannel(i), value);
                }
            }
        }
        catch (InvalidChannelIndexException e)
        {
            logger.error("DEV {}: {} could not be updated", device.getID(), parameterName, e);
        }
    }

    /**
     * The listener mode follows the maintenance configuration: PERMANENT_FULL_RX makes a permanent
     * listener, else BURST_RX a burst listener, else the device does not listen. Nothing is
     * published.
     */
    protected void updateListenerModeByParameter(final ShareableHMIPDevice device, final Map<String, Object> maintenanceConfiguration, final boolean notify)
    {
        // Boolean.TRUE.equals makes a missing, null or non-Boolean value count as false;
        // PERMANENT_FULL_RX wins when both are true.
        if (Boolean.TRUE.equals(maintenanceConfiguration.get("PERMANENT_FULL_RX")))
        {
            device.setListenerMode(ListenerMode.PERMANENT_LISTENER);
        }
        else if (Boolean.TRUE.equals(maintenanceConfiguration.get("BURST_RX")))
        {
            device.setListenerMode(ListenerMode.BURST_LISTENER);
        }
        else
        {
            device.setListenerMode(ListenerMode.NON_LISTENER);
        }
    }

    /**
     * @return the stored configuration values of the channel, empty when none are stored
     */
    protected JsonObject handleGetDeviceConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex)
    {
        // Only the configuration of the record is read, so it is loaded with fetchConfigOnly set.
        return channelValues(this.loadSpecificDevice(device, true).getConfiguration(), channelIndex);
    }

    /**
     * @return the stored pending configuration values of the channel, empty when none are stored
     */
    protected JsonObject handleGetDevicePendingConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex)
    {
        return channelValues(this.loadSpecificDevice(device, true).getPendingConfiguration(), channelIndex);
    }

    private static JsonObject channelValues(final PersistentDeviceConfiguration configuration, final int channelIndex)
    {
        try
        {
            return configuration.getConfigurationValues(channelIndex);
        }
        catch (InvalidChannelIndexException e)
        {
            return new JsonObject();
        }
    }

    /**
     * Stores the values as the channel's configuration. With optimisation, pending values that now
     * equal the configuration are dropped.
     */
    protected void saveDeviceConfiguration(final ShareableHMIPDevice device, final int channelIndex, final Map<String, Object> values, final boolean optimisation)
    {
        final PersistentDevice persistentDevice = this.loadSpecificDevice(device);
        // A new empty record from loadSpecificDevice also gets the current device this way.
        persistentDevice.setDevice(device);

        // On InvalidChannelIndexException nothing is saved; the error is only logged.
        try
        {
            persistentDevice.getConfiguration().setConfigurationValues(channelIndex, values);
            if (optimisation)
            {
                dropPendingValuesEqualToCurrent(persistentDevice, channelIndex);
            }
            this.saveDevice(persistentDevice);
        }
        catch (InvalidChannelIndexException e)
        {
            logger.error("DEV {}: The configuration of channel {} could not be saved", device.getID(), channelIndex, e);
        }
    }

    /**
     * Stores the values as the channel's pending configuration. With optimisation, a pending value
     * equal to the configuration is dropped.
     */
    protected void savePendingDeviceConfiguration(final ShareableHMIPDevice device, final int channelIndex, final Map<String, Object> values,
            final boolean optimisation)
    {
        final PersistentDevice persistentDevice = this.loadSpecificDevice(device);
        persistentDevice.setDevice(device);

        try
        {
            // Unlike saveDeviceConfiguration, empty channel configurations are added for the index
            // before the values are set.
            persistentDevice.getPendingConfiguration().addEmptyChannelConfigurations(channelIndex);
            persistentDevice.getPendingConfiguration().setConfigurationValues(channelIndex, values);
            if (optimisation)
            {
                // Dropping runs after the set, so pending values just written that equal the
                // configuration go at once.
                dropPendingValuesEqualToCurrent(persistentDevice, channelIndex);
            }
            this.saveDevice(persistentDevice);
        }
        catch (InvalidChannelIndexException e)
        {
            logger.error("DEV {}: The pending configuration of channel {} could not be saved", device.getID(), channelIndex, e);
        }
    }

    private static void dropPendingValuesEqualToCurrent(final PersistentDevice persistentDevice, final int channelIndex) throws InvalidChannelIndexException
    {
        // Only when both configurations hold the channel; otherwise the pending values stay as
        // they are.
        if (channelIndex < persistentDevice.getConfiguration().getConfigurationSize()
                && channelIndex < persistentDevice.getPendingConfiguration().getConfigurationSize())
        {
            dropPendingValuesEqualToCurrent(persistentDevice.getPendingConfiguration().getConfigurationValues(channelIndex).getMap(),
                    persistentDevice.getConfiguration().getConfigurationValues(channelIndex).getMap());
        }
    }

    /**
     * Numbers count as equal by value, as stored defaults may be decimals where sent values are
     * integers.
     */
    private static void dropPendingValuesEqualToCurrent(final Map<String, Object> pending, final Map<String, Object> current)
    {
        // Example: a pending Integer 20 against a stored Double 20.0 is dropped. Other values are
        // dropped only when the key is present and the values are equal, so a pending null stays
        // where the key is missing.
        pending.entrySet().removeIf(entry ->
        {
            final Object currentValue = current.get(entry.getKey());
            if (entry.getValue() instanceof Number && currentValue instanceof Number)
            {
                return ((Number) entry.getValue()).doubleValue() == ((Number) currentValue).doubleValue();
            }
            return current.containsKey(entry.getKey()) && Objects.equals(entry.getValue(), currentValue);
        });
    }

    private static PersistentDeviceLinkConfiguration getOrAddLinkConfiguration(final List<PersistentDeviceLinkConfiguration> configurations,
            final int channelIndex, final LinkPartner linkPartner)
    {
        // Existing entries are reused, so as long as links are added through here each channel and
        // partner has at most one entry.
        PersistentDeviceLinkConfiguration configuration = PersistentDevice.findLinkConfiguration(configurations, channelIndex, linkPartner);
        if (configuration == null)
        {
            configuration = new PersistentDeviceLinkConfiguration(channelIndex, linkPartner);
            configurations.add(configuration);
        }
        return configuration;
    }

    /**
     * Stores the device, whose channel already has the link, with an empty configuration for it.
     */
    protected void handleAddDeviceLinkCommand(final ShareableHMIPDevice device, final int channelIndex, final PersistentDevice deviceConfiguration,
            final LinkPartner linkPartner)
    {
        // An existing configuration keeps its values; only a missing one is added, empty.
        getOrAddLinkConfiguration(deviceConfiguration.getLinkConfigurations(), channelIndex, linkPartner);
        this.saveDevice(deviceConfiguration);
    }

    protected void handleAddDeviceLinkWithConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex,
            final PersistentDevice deviceConfiguration, final LinkPartner linkPartner, final Map<String, Object> values)
    {
        // Values merge into an existing configuration; keys not given keep their old values.
        getOrAddLinkConfiguration(deviceConfiguration.getLinkConfigurations(), channelIndex, linkPartner).getConfigurationValues().putAll(values);
        this.saveDevice(deviceConfiguration);
    }

    /**
     * Removes the configuration and pending configuration of the link; the device's channel no
     * longer needs to have it.
     */
    protected void handleRemoveDeviceLinkCommand(final int channelIndex, final PersistentDevice deviceConfiguration, final String linkPartnerID,
            final int linkPartnerChannelIndex)
    {
        // Only the partner's ID and channel index are known here.
        final LinkPartner linkPartner = new LinkPartner(linkPartnerID, linkPartnerChannelIndex, null);
        deviceConfiguration.getLinkConfigurations().removeIf(configuration -> configuration.isLinkOf(channelIndex, linkPartner));
        // Both lists are cleaned, so no pending configuration of a removed link stays behind.
        deviceConfiguration.getPendingLinkConfigurations().removeIf(configuration -> configuration.isLinkOf(channelIndex, linkPartner));
        this.saveDevice(deviceConfiguration);
    }

    /**
     * Stores the values as the link's configuration and drops pending values that now equal it.
     */
    protected void handleSaveDeviceLinkConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex,
            final PersistentDevice deviceConfiguration, final LinkPartner linkPartner, final Map<String, Object> values)
    {
        final Map<String, Object> current = getOrAddLinkConfiguration(deviceConfiguration.getLinkConfigurations(), channelIndex, linkPartner)
                .getConfigurationValues();
        // Values merge into the stored link configuration; keys not given keep their old values.
        current.putAll(values);

        // Unlike the pending save, dropping here always happens, with no optimisation flag.
        final PersistentDeviceLinkConfiguration pending = deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
        if (pending != null)
        {
            dropPendingValuesEqualToCurrent(pending.getConfigurationValues(), current);
        }
        this.saveDevice(deviceConfiguration);
    }

    /**
     * Stores the values as the link's pending configuration. With optimisation, a pending value
     * equal to the link's configuration is dropped.
     */
    protected void handleSaveDeviceLinkPendingConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex,
            final PersistentDevice deviceConfiguration, final LinkPartner linkPartner, final Map<String, Object> values, final boolean optimisation)
    {
        // The pending configuration is created when missing, and the values merge into it.
        final Map<String, Object> pending = getOrAddLinkConfiguration(deviceConfiguration.getPendingLinkConfigurations(), channelIndex, linkPartner)
                .getConfigurationValues();
        pending.putAll(values);

        final PersistentDeviceLinkConfiguration current = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
        // Without a stored link configuration there is nothing to compare, so all pending values
        // stay.
        if (optimisation && current != null)
        {
            dropPendingValuesEqualToCurrent(pending, current.getConfigurationValues());
        }
        this.saveDevice(deviceConfiguration);
    }

    /**
     * @return the link's configuration values, empty when none are stored
     */
    protected JsonObject handleGetDeviceLinkConfigurationCommand(final int channelIndex, final PersistentDevice deviceConfiguration,
            final LinkPartner linkPartner)
    {
        final PersistentDeviceLinkConfiguration configuration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
        return configuration == null ? new JsonObject() : new JsonObject(configuration.getConfigurationValues());
    }
}
