/*
 * Stores access points, devices and network key exchange data as files in a configured data
 * directory, and answers persistence commands that arrive on the event bus address
 * "persistence.hmip". start registers the worker as that consumer, binds three shared local maps
 * and builds a Kryo instance whose custom serializers turn devices and access points into bytes.
 * handle decodes each command, dispatches it by type and always replies, with an empty reply when
 * there is nothing to return or something failed. A device is written first to <id>.new and then
 * rotated into <id>.dev through <id>.old, and every loader accepts a .new file only in the
 * half-rotated state where .dev is missing and .old exists. Devices read at startup pass through
 * migrateDeviceIfNeeded, which upgrades the stored record step by step by release version and
 * saves it again when any step changed it.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.gson.Gson;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.CurrentDetectionBehavior;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkProfileActionType;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.persistence.Annotated;
import de.eq3.cbcs.devicemanagement.persistence.PropertyHolder;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.internal.AccessPointConfigurationUtil;
import de.eq3.cbcs.server.core.persistence.AbstractPersistency;
import de.eq3.cbcs.server.core.persistence.InvalidChannelIndexException;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceConfiguration;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceLinkConfiguration;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointAllKeysExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointPersistenceQueryResult;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceMapStringObjectCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Event bus handler for persistence commands; it registers itself as the consumer in start. The
 * logger, vertx and the reply, update and notify helpers used below are not declared in this class
 * and come from AbstractPersistency or its ancestors.
 */
public class KryoPersistenceWorker extends AbstractPersistency implements Handler<Message<JsonObject>>
{
    /**
     * Every persisted file sits directly in dataDirectory and is named <id><suffix>: ".ap" holds a
     * Kryo-serialized access point, ".apkx" and ".bbkx" hold network and backbone key exchange
     * data as JSON text.
     */
    private static final String ACCESS_POINT_CONFIG_FILE_SUFFIX = ".ap";
    private static final String ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX = ".apkx";
    private static final String ACCESS_POINT_BACKBONE_KEY_EXCHANGE_CONFIG_FILE_SUFFIX = ".bbkx";
    /**
     * A device's current state is in ".dev". ".new" is the freshly written copy and ".old" is the
     * previous copy, which exists only while renameDeviceFile rotates the files.
     */
    private static final String DEVICE_CONFIG_FILE_SUFFIX = ".dev";
    private static final String DEVICE_CONFIG_FILE_NEW_SUFFIX = ".new";
    private static final String DEVICE_CONFIG_FILE_OLD_SUFFIX = ".old";

    /**
     * Set in start from the "directory" config key, defaulting to the empty string. When it is
     * empty, handle answers every command with an empty reply without touching the file system,
     * and the three bulk loaders do nothing.
     */
    private String dataDirectory;

    /**
     * Shared by every read and write in this class; the device and access point serializers are
     * registered in start. Only tryGenericMigration builds a separate Kryo instance for its
     * analyze-mode pass.
     */
    private Kryo kryo;

    private HMIPDeviceSerializer deviceSerializer;
    private HMIPAccessPointSerializer accessPointSerializer;


    /**
     * Shared local maps, keyed by access point id, device id and (manufacturer, device type id).
     * Loaders fill the first two; command handlers look devices and access points up in them
     * before they persist anything.
     */
    private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
    private LocalMap<String, ShareableHMIPDevice> deviceMap;
    private LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;
    /**
     * This class never reads or writes this map itself. It only hands it to each
     * HMIPDeviceSerializer it creates, so the main and analyze-mode serializers share it.
     */
    private final Map<String, Integer> channelCountChangeDevices = new HashMap<>();

    /**
     * Used only to turn the imported JSON configuration sections into
     * PersistentDeviceConfiguration and PersistentDeviceLinkConfiguration objects.
     */
    private Gson gson = new Gson();

    @Override
    public void start() throws Exception
    {
        // The superclass start runs first so that anything it prepares already exists before this
        // worker registers on the event bus and sets up Kryo.
        super.start();

        logger.debug("start KryoPersistenceWorker");

        // From here on handle receives every message sent to "persistence.hmip"; the remaining
        // setup runs in this same start call.
        vertx.eventBus().consumer("persistence.hmip", this);

        this.accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        this.deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        this.deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");

        // The device serializer gets the device type and access point maps, so that while a device
        // is deserialized it can resolve its type and attach it to an already loaded access point.
        this.deviceSerializer = new HMIPDeviceSerializer(this.deviceTypesMap, this.accessPointMap, this.channelCountChangeDevices, true);

        this.accessPointSerializer = new HMIPAccessPointSerializer(vertx);

        // addDefaultSerializer binds each serializer to its class and to subclasses of it, so
        // writeClassAndObject and readClassAndObject use the custom serializers for device and
        // access point objects, including ones nested inside a PersistentDevice.
        this.kryo = new Kryo();
        this.kryo.addDefaultSerializer(ShareableHMIPDevice.class, this.deviceSerializer);
        this.kryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, this.accessPointSerializer);

        final JsonObject config = vertx.getOrCreateContext().config();
        this.dataDirectory = config.getString("directory", "");

        // Directory setup only logs its failures: if creation fails, or if the path exists but is
        // not a directory, dataDirectory keeps its value and later file operations fail one by one
        // and log their own errors.
        if (!this.dataDirectory.isEmpty())
        {
            final Path dataDirectoryPath = Paths.get(this.dataDirectory);

            if (!Files.exists(dataDirectoryPath))
            {
                logger.debug("Create datalogging directory");
                try
                {
                    Files.createDirectories(dataDirectoryPath);
                }
                catch (IOException | SecurityException e)
                {
                    logger.error("The directory for datalogging could not be created", e);
                }
            }
            else
            {
                if (!Files.isDirectory(dataDirectoryPath))
                {
                    logger.error("The given datalogging path is not a directory");
                }
            }
        }
    }

    @Override
    public void handle(final Message<JsonObject> message)
    {
        // Decoding takes two passes over the same body. A base DTO first reads only the command
        // type, then that type supplies the concrete DTO class, and the body is read again into it
        // so the type-specific getters used below are filled.
        IPersistenceCommandDTO commandDTO = new PersistenceBaseCommandDTO();

        commandDTO.init(message.body());
        commandDTO = commandDTO.getCommandType().getCommandDTO();
        commandDTO.init(message.body());

        // The trace prefix names the device, the access point or the system, depending on which
        // DTO kind the command decoded to.
        if (logger.isTraceEnabled())
        {
            if (commandDTO instanceof PersistenceDeviceCommandDTO)
            {
                logger.trace("DEV {}: Receive persistence command: {}", ((PersistenceDeviceCommandDTO) commandDTO).getDeviceId(),
                        commandDTO.getCommandType());
            }
            else
            {
                if (commandDTO instanceof PersistenceAccessPointCommandDTO)
                {
                    logger.trace("AP {}: Receive persistence command: {}", ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId(),
                            commandDTO.getCommandType());
                }
                else
                {
                    logger.trace("SYSTEM: received persistence command: {}", commandDTO.getCommandType());
                }
            }
        }

        // Without a data directory no command is carried out. The sender still gets its empty
        // reply, so callers never wait for a response that will not come.
        if (this.dataDirectory.isEmpty())
        {
            replyWithEmptyResponseIfNeeded(message);
            return;
        }

        JsonObject response;
        // Every case casts the DTO to the kind it expects and reads from the shared maps. Any
        // RuntimeException from that, including a ClassCastException or a KryoException, is caught
        // at the end, logged with the command JSON, and turned into an empty reply.
        try {
        switch (commandDTO.getCommandType())
        {
            // Saving and adding both write the access point object held in the shared map; only
            // the add command then runs addLocalAdapterDeviceIfNeeded. If the id is not in the
            // map, nothing is written and the reply is still empty.
            case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
            case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
                final ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
                if (accessPoint != null)
                {
                    this.saveAccessPoint(accessPoint);

                    if (commandDTO.getCommandType() == PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT)
                    {
                        this.addLocalAdapterDeviceIfNeeded();
                    }
                    this.replyWithEmptyResponseIfNeeded(message);
                }
                else
                {
                    logger.trace("The access point (" + ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId() +
                            ") that should have been persisted does not exist");
                    logger.debug("(The received command type was " + commandDTO.getCommandType() + ")");
                    this.replyWithEmptyResponseIfNeeded(message);
                }
                break;
            // An imported access point is rebuilt from its map form and written straight to its
            // .ap file; this case does not put it into accessPointMap.
            case PERSISTENCE_COMMAND_ADD_ACCESS_POINT_FROM_IMPORT:
                Map<String, Object> importedAccessPointMap = ((PersistenceMapStringObjectCommandDTO) commandDTO).getStringObjectMap();
                ShareableHMIPAccessPoint impAP = AbstractPersistency.getAccessPointObjectFromDbObject(vertx, importedAccessPointMap);
                this.saveAccessPoint(impAP);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            // Removes the .ap, .apkx and .bbkx files of the access point; the devices that belong
            // to it are not touched here.
            case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
                final String accessPointId = ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId();
                this.removeAccessPointPersistenceFiles(accessPointId);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            // mergeIn copies the command's own fields into the loader's response, so the reply
            // carries both the command fields and "primaryAccessPointId"; on a key clash the
            // command's value wins.
            case PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES:
                response = this.loadAccessPointWithDevices(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
                response.mergeIn(commandDTO.toJson());
                this.replyIfNeeded(message, response);
                break;
            case PERSISTENCE_COMMAND_LOAD_ACESS_POINTS:
                this.loadAllAccessPoints();
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_DELETE_DEVICE:
                // deleteIfExists makes a missing file a normal case; any other failure is logged
                // at trace level and the reply is still sent.
                final Path deviceFile = Paths.get(getDeviceFilePath(((PersistenceDeviceCommandDTO) commandDTO).getDeviceId()));
                try
                {
                    Files.deleteIfExists(deviceFile);
                }
                catch (Exception e)
                {
                    logger.trace("Could not delete file: " + deviceFile, e);
                }
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICES:
                this.loadAllDevices();
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_GET_DEVICES_FOR_EXPORT:
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_ADD_DEVICES_FROM_IMPORT:
                Map<String, Object> importedDevicesMap = ((PersistenceMapStringObjectCommandDTO) commandDTO).getStringObjectMap();
                this.addDevicesFromImport(importedDevicesMap);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            // Both load commands share one path. The backbone flag is true only for the backbone
            // command type and picks the .bbkx file instead of the .apkx file. A missing file
            // still yields a reply, built from an empty DTO.
            case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
            case PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA:

                final AccessPointNetworkKeyExchangeDTO keyExchangeDTO = this.loadNetworkKeyExchangeData(
                        ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId(),
                        PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA.equals(commandDTO.getCommandType()));
                this.replyIfNeeded(message, keyExchangeDTO.toJson());
                break;
            case PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA:
                AccessPointAllKeysExchangeDTO allKeyExchangeDTO = this.loadAllKeyExchangeData(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
                this.replyIfNeeded(message, allKeyExchangeDTO.toJson());
                break;
            // Before the key file is written, the access point from the shared map, when present,
            // is saved again, so its .ap file is refreshed together with the key exchange data.
            case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
            case PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA:
                final PersistenceAccessPointNetworkKeyExchangeCommandDTO keyExchangeCommandDTO = (PersistenceAccessPointNetworkKeyExchangeCommandDTO) commandDTO;

                ShareableHMIPAccessPoint accessPoint2 = this.accessPointMap.get(keyExchangeCommandDTO.getAccessPointId());
                if (accessPoint2 != null)
                {
                    this.saveAccessPoint(accessPoint2);
                }
                this.saveNetworkKeyExchangeData(keyExchangeCommandDTO.getAccessPointId(), keyExchangeCommandDTO.getNetworkKeyExchangeDTO(),
                        PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA.equals(commandDTO.getCommandType()));
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_SAVE_BLACKLIST:
                this.saveAccessPointBlackList();
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST:
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            // Replies with one of three query results, found by checking the access point file and
            // then a device file named after the access point id.
            case PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST:
                this.replyIfNeeded(message, this.checkAccessPointExistence((PersistenceAccessPointCommandDTO) commandDTO));
                break;
            default:
                // all device specific commands:
                final ShareableHMIPDevice device = this.deviceMap.get(((PersistenceDeviceCommandDTO) commandDTO).getDeviceId());

                // Device commands act only on devices present in the shared device map. For an
                // unknown id nothing is persisted; a warning is logged and the reply is empty.
                if (device != null)
                {
                    this.handleDeviceSpecificCommand(message, commandDTO, device);
                }
                else
                {
                    logger.warn("The device (" + ((PersistenceDeviceCommandDTO) commandDTO).getDeviceId() +
                            ") that should have been persisted does not exist");
                    logger.debug("(The received command type was " + commandDTO.getCommandType() + ")");
                    this.replyWithEmptyResponseIfNeeded(message);
                }
                break;
        }
        } catch (RuntimeException ex)
        {
            logger.error("Could not do command: " + commandDTO.getCommandType() + " json: " + commandDTO.toJson().encode(), ex);
            this.replyWithEmptyResponseIfNeeded(message);
        }
    }




    /**
     * Each map value must be a JsonObject describing one device. The device object, its
     * configurations and its link configurations are rebuilt from it and written with saveDevice.
     * Any failure skips only that device and is logged at debug level, and the loop goes on with
     * the next value.
     */
    private void addDevicesFromImport(Map<String, Object> importedDevicesMap)
    {
        for (Object value : importedDevicesMap.values())
        {
            try
            {
                Map<String, Object> deviceMap = ((JsonObject) value).getMap();
                ShareableHMIPDevice shareableHMIPDevice = mapDevice(deviceMap);
                PersistentDevice persistentDevice = new PersistentDevice(shareableHMIPDevice);
                mapPersistentDeviceFromSingleCollection(persistentDevice, deviceMap);
                this.saveDevice(persistentDevice);
            }
            catch (Exception e)
            {
                logger.debug("SYSTEM: Error creating ShareableHMIPDevice from device data. Cause: {}", e.getMessage());
            }

        }
    }

    /**
     * Field names are not fixed strings: they come from the annotated properties of HMIPDevice,
     * keyed by position, and keys 1 to 19 and 21 are read. Only positions 16, 17 and 18 may be
     * missing, falling back to 0, 0 and UP_TO_DATE; every other value is cast directly, so a
     * missing or wrongly typed value throws and the caller skips the device.
     */
    private ShareableHMIPDevice mapDevice(final Map<String, Object> deviceToHandle) throws Exception
    {
        final Annotated annotated = new Annotated(HMIPDevice.class);
        final TreeMap<Integer, PropertyHolder> properties = annotated.getProperties();

        final String deviceId = (String) deviceToHandle.get(properties.get(1).getName());
        final String deviceAddress = (String) deviceToHandle.get(properties.get(2).getName());
        final String accessPointId = (String) deviceToHandle.get(properties.get(3).getName());
        final ListenerMode listenerMode = ListenerMode.getByValue(((Integer) deviceToHandle.get(properties.get(4).getName())));
        final int deviceTypeId = ((Integer) deviceToHandle.get(properties.get(5).getName()));
        final int deviceManufacturer = ((Integer) deviceToHandle.get(properties.get(6).getName()));
        final int firmwareVersion = ((Integer) deviceToHandle.get(properties.get(7).getName()));
        final int securityCounter = ((Integer) deviceToHandle.get(properties.get(8).getName()));
        final int inclusionState = ((Integer) deviceToHandle.get(properties.get(9).getName()));
        final boolean configPending = ((Boolean) deviceToHandle.get(properties.get(10).getName()));
        final boolean linkConfigPending = ((Boolean) deviceToHandle.get(properties.get(11).getName()));
        final HMIPDeviceFirmwareUpdateState updateState = HMIPDeviceFirmwareUpdateState.getByValue(
                ((Integer) deviceToHandle.get(properties.get(12).getName())));
        final int availableFirmwareVersion = ((Integer) deviceToHandle.get(properties.get(13).getName()));
        // Casting an Object to long requires the stored value to be a Long; an Integer here throws
        // ClassCastException.
        final long firstInclusionTimestamp = ((long) deviceToHandle.get(properties.get(14).getName()));
        // Only the low 8 bits of the stored int are kept, for example 300 & 0xFF gives 44.
        final byte updateID = (byte) ((int) deviceToHandle.get(properties.get(15).getName()) & 0xFF);
        final int deliveringFirmwareVersion = deviceToHandle.get(properties.get(16).getName()) == null ? 0
                : ((Integer) deviceToHandle.get(properties.get(16).getName()));
        final int otauErrorCount = deviceToHandle.get(properties.get(17).getName()) == null ? 0
                : ((Integer) deviceToHandle.get(properties.get(17).getName()));
        final HMIPDeviceFirmwareLiveUpdateState liveUpdateState = deviceToHandle.get(properties.get(18).getName()) == null
                ? HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE
                : HMIPDeviceFirmwareLiveUpdateState.getByValue(((Integer) deviceToHandle.get(properties.get(18).getName())));
        final String deviceBackboneAddress = (String) deviceToHandle.get(properties.get(19).getName());
        final String configRequestPendingChannels = (String) deviceToHandle.get(properties.get(21).getName());

        // The device type is looked up by manufacturer and type id, then chosen by firmware
        // version; it gives both the description and the type that the new device object is built
        // from.
        final ShareableDeviceTypeList deviceTypeList = deviceTypesMap.get(new DeviceTypeMapKey(deviceManufacturer, deviceTypeId));
        final DeviceType deviceType = deviceTypeList.getDeviceTypeByVersion(firmwareVersion);

        // create
        final ShareableHMIPDevice device = new ShareableHMIPDevice(deviceId, deviceType.getDeviceDescription(), deviceAddress,
                firmwareVersion, securityCounter, (byte) 0, listenerMode, deviceType);
        device.setAccessPointId(accessPointId);
        device.setInclusionState(InclusionState.getByValue(inclusionState));
        device.setDeviceConfigPending(configPending);
        device.setLinkConfigPending(linkConfigPending);
        device.setUpdateState(updateState);
        device.setAvailableFirmwareVersion(availableFirmwareVersion);
        device.setDeliveringFirmwareVersion(deliveringFirmwareVersion);
        device.setFirstInclusionTimestamp(firstInclusionTimestamp);
        device.setUpdateID(updateID);
        device.setOtauErrorCount(otauErrorCount);
        device.setLiveUpdateState(liveUpdateState);
        device.setBackboneAddress(deviceBackboneAddress);
        device.setConfigRequestPendingChannelParameterListMapFromString(configRequestPendingChannels);

        // channel specific linkpartners
        final ArrayList<IChannel> channels = device.getChannelList();

        // Link partners for channel i are read from the key "channelspecification" + i, a JSON
        // array of partner objects. The loop stops at the first null channel or missing key, so if
        // "channelspecification2" is missing, channels 2 and above get no partners even when later
        // keys exist.
        for (int i = 0; i < channels.size(); i++)
        {
            final IChannel channel = channels.get(i);
            final Object readObject = deviceToHandle.get("channelspecification" + i);

            if (channel == null || readObject == null)
            {
                break;
            }

            final JsonArray channelspecificationList = (JsonArray) readObject;
            final List<JsonObject> linkPartnerArray = channelspecificationList.getList();

            for (final JsonObject linkPartnerMapJo : linkPartnerArray)
            {
                final Map<String, Object> linkPartnerMap = linkPartnerMapJo.getMap();

                final String linkPartnerId = (String) linkPartnerMap.get("linkPartnerId");
                final Integer channelIndex = (Integer) linkPartnerMap.get("channelIndex");
                final String linkPartnerAddress = (String) linkPartnerMap.get("linkPartnerAddress");
                final Integer linkState = (Integer) linkPartnerMap.get("linkState");

                final LinkPartner linkPartner = new LinkPartner(linkPartnerId, channelIndex, linkPartnerAddress);

                // linkState is optional; without it the partner keeps whatever state its
                // constructor gives it.
                if (linkState != null)
                {
                    linkPartner.setState(LinkState.getByValue(linkState));
                }

                channel.addLinkPartner(linkPartner);
            }
        }

        return device;
    }

    /**
     * The four sections "configuration", "configurationPending", "linkConfiguration" and
     * "linkConfigurationPending" must all be present. Each JSON value is turned back into text and
     * parsed with Gson into the typed configuration classes; a missing section throws and the
     * caller skips the device.
     */
    private void mapPersistentDeviceFromSingleCollection(PersistentDevice persistentDevice, Map<String, Object> deviceToHandle)
    {
        JsonObject jsonObject = (JsonObject) deviceToHandle.get("configuration");
        persistentDevice.setConfiguration(gson.fromJson(jsonObject.toString(), PersistentDeviceConfiguration.class));

        jsonObject = (JsonObject) deviceToHandle.get("configurationPending");
        persistentDevice.setPendingConfiguration(gson.fromJson(jsonObject.toString(), PersistentDeviceConfiguration.class));

        List<JsonObject> linkConfigurationObjects = ((JsonArray) deviceToHandle.get("linkConfiguration")).getList();
        List<PersistentDeviceLinkConfiguration> linkConfigurations = new ArrayList<>();

        for (int i = 0; i < linkConfigurationObjects.size(); i++)
        {
            linkConfigurations.add(gson.fromJson(linkConfigurationObjects.get(i).toString(), PersistentDeviceLinkConfiguration.class));
        }
        persistentDevice.setLinkConfigurations(linkConfigurations);

        List<JsonObject> pendingLinkConfigurationObjects = ((JsonArray) deviceToHandle.get("linkConfigurationPending")).getList();
        List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations = new ArrayList<>();

        for (int i = 0; i < pendingLinkConfigurationObjects.size(); i++)
        {
            pendingLinkConfigurations.add(gson.fromJson(pendingLinkConfigurationObjects.get(i).toString(), PersistentDeviceLinkConfiguration.class));
        }

        persistentDevice.setPendingLinkConfigurations(pendingLinkConfigurations);
    }

    /**
     * Decides among three answers: primary when <id>.ap exists, secondary when no .ap exists but a
     * device record stored under the same id has an inclusion state other than UNKNOWN or
     * TO_BE_EXCLUDED, and not in persistence in every other case, including unreadable files.
     */
    private JsonObject checkAccessPointExistence(final PersistenceAccessPointCommandDTO commandDTO)
    {
        final JsonObject response = new JsonObject();
        final File accessPointFile = new File(getAccessPointFilePath(commandDTO.getAccessPointId()));

        if (accessPointFile.exists())
        {
            response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.IN_PERSISTENCE_PRIMARY);
            return response;
        }

        // Only the .dev file is checked here; a .new file left by an interrupted rotation is not
        // considered.
        final File accessPointDeviceFile = new File(getDeviceFilePath(commandDTO.getAccessPointId()));

        if (!accessPointDeviceFile.exists())
        {
            response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.NOT_IN_PERSISTENCE);
            return response;
        }

        VersionendPersistentDevice persistentDevice = null;

        // A read or parse failure leaves persistentDevice null, which the check below reports as
        // not in persistence.
        try (InputStream inputStream = new FileInputStream(accessPointDeviceFile))
        {
            final Input input = new Input(inputStream);
            final Object deserializedObject = this.kryo.readClassAndObject(input);

            if (deserializedObject instanceof VersionendPersistentDevice)
            {
                persistentDevice = (VersionendPersistentDevice) deserializedObject;
            }
            else if (deserializedObject instanceof PersistentDevice)
            {
                // A record in the older PersistentDevice form is wrapped in
                // VersionendPersistentDevice, so both stored forms can be handled the same way.
                persistentDevice = new VersionendPersistentDevice((PersistentDevice) deserializedObject);
            }
        }
        catch (IOException | KryoException e)
        {
            // no display, the cause could be anything
        }

        if (persistentDevice == null)
        {
            response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.NOT_IN_PERSISTENCE);
            return response;
        }

        final InclusionState inclusionStateOfDevice = persistentDevice.getDevice().getInclusionState();

        if (inclusionStateOfDevice != InclusionState.UNKNOWN && inclusionStateOfDevice != InclusionState.TO_BE_EXCLUDED)
        {
            response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.IN_PERSISTENCE_SECONDARY);
            return response;
        }

        response.put("access.point.persistence.query.result", AccessPointPersistenceQueryResult.NOT_IN_PERSISTENCE);
        return response;
    }


    private void handleDeviceSpecificCommand(final Message<JsonObject> message, final IPersistenceCommandDTO commandDTO, final ShareableHMIPDevice device)
    {
        PersistentDevice deviceConfiguration = null;

        switch (commandDTO.getCommandType())
        {
            // The stored record is loaded, or created fresh when no file exists, and gets the live
            // device object from the map. This keeps the persisted configurations while replacing
            // the device state, and parameters the device no longer defines are pruned before the
            // write.
            case PERSISTENCE_COMMAND_SAVE_DEVICE:
                deviceConfiguration = this.loadSpecificDevice(device);
                deviceConfiguration.setDevice(device);
                this.removeUndefinedConfigurationParameter(deviceConfiguration);
                this.saveDevice(deviceConfiguration);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            // Existing channel configurations get any parameters they lack, and channels beyond
            // the stored count get new configurations. For example, a stored configuration for 3
            // channels on a 5-channel device runs addMissingChannelParameter for 0 to 2 and
            // addChannelConfiguration for 3 and 4.
            case PERSISTENCE_COMMAND_ADD_DEVICE:
                deviceConfiguration = this.loadSpecificDevice(device);

                for (int i = 0; i < deviceConfiguration.getConfiguration().getConfigurationSize(); i++)
                {
                    deviceConfiguration.getConfiguration().addMissingChannelParameter(device, i);
                }

                if (deviceConfiguration.getConfiguration().getConfigurationSize() < device.getChannelList().size())
                {
                    for (int i = deviceConfiguration.getConfiguration().getConfigurationSize(); i < device.getChannelList().size(); i++)
                    {
                        deviceConfiguration.getConfiguration().addChannelConfiguration(device, i);
                    }
                }

                // The three update calls run on the completed configuration and before the save,
                // so whatever they change is written as well.
                this.updateAndNotifyChannelOperationMode(deviceConfiguration);
                this.updateAndNotifyControlRepresentation(deviceConfiguration);
                this.updateAndNotifyReferenceHeight(deviceConfiguration);

                this.saveDevice(deviceConfiguration);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            // The optimized and unoptimized save commands differ only in the boolean passed on to
            // saveDeviceConfiguration, and likewise for the pending variants below.
            case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
                this.saveDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
                        ((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), true);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION:
                this.saveDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
                        ((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), false);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
                this.savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
                        ((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), true);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION:
                this.savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
                        ((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), false);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            // Replies with the stored configuration of the requested channel as built by
            // handleGetDeviceConfigurationCommand.
            case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
                final JsonObject outputParameters = this.handleGetDeviceConfigurationCommand(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex());
                this.replyIfNeeded(message, outputParameters);
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
                final JsonObject pendingParameters = this.handleGetDevicePendingConfigurationCommand(device,
                        ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex());
                this.replyIfNeeded(message, pendingParameters);
                break;

            default:
                // Any other device command is treated as a link command; its DTO must then be a
                // PersistenceDeviceLinkCommandDTO or the cast fails and the outer handler replies
                // empty.
                this.handleDeviceLinkPartnerSpecificCommand(message, commandDTO, device);
        }
    }

    private void handleDeviceLinkPartnerSpecificCommand(final Message<JsonObject> message, final IPersistenceCommandDTO commandDTO,
            final ShareableHMIPDevice device)
    {
        // Every link command names a channel on this device and a partner device and channel. The
        // stored record and the matching LinkPartner object on that channel are fetched once,
        // before the switch.
        final int channelIndex = ((PersistenceDeviceLinkCommandDTO) commandDTO).getChannelIndex();
        final String linkPartnerID = ((PersistenceDeviceLinkCommandDTO) commandDTO).getSecondDeviceId();
        final int linkPartnerChannelIndex = ((PersistenceDeviceLinkCommandDTO) commandDTO).getSecondChannelIndex();

        final PersistentDevice deviceConfiguration = this.loadSpecificDevice(device);
        // The live device object replaces the one stored in the record, so link changes are
        // persisted against the current device state.
        deviceConfiguration.setDevice(device);
        final LinkPartner linkPartner = device.getChannel(channelIndex).getLinkPartner(linkPartnerID, linkPartnerChannelIndex);

        switch (commandDTO.getCommandType())
        {
            case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
                this.handleAddDeviceLinkCommand(device, channelIndex, deviceConfiguration, linkPartner);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_ADD_DEVICE_LINK_WITH_CONFIG:

                this.handleAddDeviceLinkWithConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                        ((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues());
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK:
                // Removal is done by partner id and partner channel index rather than by the
                // LinkPartner object looked up above.
                this.handleRemoveDeviceLinkCommand(channelIndex, deviceConfiguration, linkPartnerID, linkPartnerChannelIndex);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:
                this.handleSaveDeviceLinkConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                        ((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues());
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:
                this.handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                        ((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues(), true);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION:
                this.handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                        ((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues(), false);
                this.replyWithEmptyResponseIfNeeded(message);
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
                final JsonObject outputParameters = this.handleGetDeviceLinkConfigurationCommand(channelIndex, deviceConfiguration, linkPartner);
                this.replyIfNeeded(message, outputParameters);
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:
                // When no pending configuration is stored for this link, the reply is empty;
                // otherwise it is a JSON object built from the pending configuration values.
                final PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
                if (pendingLinkConfiguration == null)
                {
                    this.replyWithEmptyResponseIfNeeded(message);
                }
                else
                {
                    this.replyIfNeeded(message, new JsonObject(pendingLinkConfiguration.getConfigurationValues()));
                }
                break;

            default:
                logger.trace("Unnown command: " + commandDTO.getCommandType());
                this.replyWithEmptyResponseIfNeeded(message);
        }
    }

    /**
     * Writes the whole access point with Kryo, overwriting its .ap file. Creation and write
     * failures are logged as errors and never thrown to the caller.
     */
    private void saveAccessPoint(final ShareableHMIPAccessPoint accessPoint)
    {
        final Path accessPointConfigFile = Paths.get(getAccessPointFilePath(accessPoint.getID()));

        // The file is created up front because the open options may contain only SYNC, and without
        // CREATE among them Files.newOutputStream would fail on a missing file.
        if (!Files.exists(accessPointConfigFile))
        {
            try
            {
                Files.createFile(accessPointConfigFile);
            }
            catch (Exception e)
            {
                logger.error("AP " + accessPoint.getID() + ": The config file for the AP could not be created", e);
                return;
            }
        }

        try (OutputStream configFileStream = Files.newOutputStream(accessPointConfigFile, createOutputStreamOptions()))
        {
            final Output output = new Output(configFileStream);
            this.kryo.writeClassAndObject(output, accessPoint);
            output.flush();
        }
        catch (IOException e)
        {
            logger.error("AP " + accessPoint.getID() + ": The config file for the AP could not be written", e);
        }
    }

    @Override
    public void loadAllAccessPoints()
    {
        if (!this.dataDirectory.isEmpty())
        {
            final Path dataDirectoryPath = Paths.get(this.dataDirectory);

            try
            {
                final DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dataDirectoryPath);

                for (final Path filePath : directoryStream)
                {
                    final String filename = filePath.getFileName().toString();

                    if (filename.endsWith(ACCESS_POINT_CONFIG_FILE_SUFFIX))
                    {
                        try (InputStream inputStream = Files.newInputStream(Paths.get(this.dataDirectory + getSeparator() + filename)))
                        {
                            final Input input = new Input(inputStream);
                            final Object deserializedObject = this.kryo.readClassAndObject(input);
                            // The cast assumes an .ap file always holds an access point; any other
                            // content throws ClassCastException, which this catch does not cover
                            // and which therefore leaves the method.
                            final ShareableHMIPAccessPoint deserializedAccessPoint = (ShareableHMIPAccessPoint) deserializedObject;

                            this.accessPointMap.put(deserializedAccessPoint.getID(), deserializedAccessPoint);
                            this.addAccessPointToCompoundInformation(deserializedAccessPoint);

                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Load access point from file: " + deserializedAccessPoint.getID());
                            }
                        }
                        catch (IOException | KryoException e)
                        {
                            logger.error("The config file " + filename + " could not be read or parsed", e);
                        }
                    }
                }

                directoryStream.close();
            }
            catch (IOException e)
            {
                logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
            }
        }
    }

    @Override
    public JsonObject loadAccessPointWithDevices(final String accessPointId)
    {
        if (!this.dataDirectory.isEmpty())
        {
            final Path accessPointConfigFile = Paths.get(getAccessPointFilePath(accessPointId));

            if (!Files.exists(accessPointConfigFile))
            {
                return new JsonObject();
            }

            try (InputStream inputStream = Files.newInputStream(accessPointConfigFile))
            {
                final Input input = new Input(inputStream);
                final Object deserializedObject = this.kryo.readClassAndObject(input);

                final ShareableHMIPAccessPoint deserializedAccessPoint = (ShareableHMIPAccessPoint) deserializedObject;

                this.accessPointMap.put(deserializedAccessPoint.getID(), deserializedAccessPoint);
                this.addAccessPointToCompoundInformation(deserializedAccessPoint);

                if (logger.isDebugEnabled())
                {
                    logger.debug("Load access point from file: " + deserializedAccessPoint.getID());
                }
            }
            catch (IOException | KryoException e)
            {
                logger.error("The config file " + accessPointConfigFile.toAbsolutePath() + " could not be read or parsed", e);
            }

            final Path dataDirectoryPath = Paths.get(this.dataDirectory);

            try
            {
                DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dataDirectoryPath);

                for (Path filePath : directoryStream)
                {
                    boolean loadFile = false;
                    String filename = filePath.getFileName().toString();

                    // Same file selection as loadAllDevices: every .dev file is read, and a .new
                    // file only when its .dev is missing and its .old exists. For "D1.new" that
                    // means D1.dev is absent and D1.old is present, the state renameDeviceFile
                    // leaves after moving .dev to .old but before moving .new to .dev, so .new
                    // holds the latest write.
                    if (filename.endsWith(DEVICE_CONFIG_FILE_SUFFIX))
                    {
                        loadFile = true;
                    }
                    else if (filename.endsWith(DEVICE_CONFIG_FILE_NEW_SUFFIX))
                    {
                        final String configFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_SUFFIX);
                        final Path configFile = Paths.get(this.dataDirectory + getSeparator() + configFileName);

                        final String oldConfigFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_OLD_SUFFIX);
                        final Path oldConfigFile = Paths.get(this.dataDirectory + getSeparator() + oldConfigFileName);

                        if (!Files.exists(configFile) && Files.exists(oldConfigFile))
                        {
                            loadFile = true;
                        }
                    }

                    if (loadFile)
                    {
                        try (final InputStream inputStream = Files.newInputStream(Paths.get(this.dataDirectory + getSeparator() + filename)))
                        {
                            final Input input = new Input(inputStream);
                            final Object deserializedObject = this.kryo.readClassAndObject(input);

                            ShareableHMIPDevice deserializedDevice = null;

                            // Both stored forms are accepted: a bare device, or a PersistentDevice
                            // from which only the device is taken. Any other content is logged at
                            // debug level and skipped.
                            if (deserializedObject instanceof ShareableHMIPDevice)
                            {
                                deserializedDevice = (ShareableHMIPDevice) deserializedObject;
                            }
                            else if (deserializedObject instanceof PersistentDevice)
                            {
                                deserializedDevice = ((PersistentDevice) deserializedObject).getDevice();
                            }
                            else
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Invalid file content: " + filename);
                                }

                                continue;
                            }

                            // Devices that belong to other access points are read but dropped, so
                            // the whole directory is deserialized on every call.
                            if (deserializedDevice.getAccessPoint().getID().equals(accessPointId))
                            {
                                deserializedDevice.getAccessPoint().addDevice(deserializedDevice);
                                this.deviceMap.put(deserializedDevice.getID(), deserializedDevice);

                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Load device from file: " + deserializedDevice.getID());
                                }
                            }
                        }
                        catch (IOException | KryoException e)
                        {
                            logger.error("The config file " + filename + " could not be read or parsed", e);
                        }
                    }
                }

                directoryStream.close();
            }
            catch (IOException e)
            {
                logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
            }
        }

        final JsonObject response = new JsonObject();
        response.put("primaryAccessPointId", accessPointId);

        return response;
    }

    @Override
    public void saveAccessPointBlackList()
    {
    }

    @Override
    public void saveDevice(PersistentDevice device)
    {
        if (skipDevicePersisting(device))
        {
            return;
        }

        if (device.getDevice() != null && device.getDevice().getAccessPoint() != null)
        {
            if (device.getDevice().getID().equals(device.getDevice().getAccessPoint().getID()))
            {
                return;
            }
        }

        Path deviceConfigFile = Paths.get(getDeviceNewFilePath(device.getDevice().getID()));

        // Created first for the same reason as in saveAccessPoint: the open options may be only
        // SYNC, which does not include CREATE.
        if (!Files.exists(deviceConfigFile))
        {
            try
            {
                Files.createFile(deviceConfigFile);
            }
            catch (Exception e)
            {
                logger.error("AP " + device.getDevice().getAccessPoint().getID() + ": The config file for device " + device.getDevice().getID() +
                        " could not be created", e);
                return;
            }
        }

        try (OutputStream configFileStream = Files.newOutputStream(deviceConfigFile, createOutputStreamOptions()))
        {
            final Output output = new Output(configFileStream);
            this.kryo.writeClassAndObject(output, device);
            output.flush();
            // The stream is closed before the rotation so the complete record is already in .new
            // and no handle is open on the file being moved; the second close by
            // try-with-resources does nothing.
            configFileStream.close();
            renameDeviceFile(device);
        }
        catch (IOException e)
        {
            logger.error("AP " + device.getDevice().getAccessPoint().getID() + ": The config file for device " + device.getDevice().getID() +
                    " could not be written", e);
        }
    }

    /**
     * Makes <id>.dev hold the newest record. With both .dev and .new present it moves .dev to
     * .old, moves .new to .dev, and deletes .old; with only .new it moves .new to .dev. Each step
     * logs its own failure at debug level and the remaining steps still run.
     */
    private void renameDeviceFile(PersistentDevice device)
    {
        Path deviceConfigFile = Paths.get(getDeviceFilePath(device.getDevice().getID()));
        Path deviceConfigNewFile = Paths.get(getDeviceNewFilePath(device.getDevice().getID()));
        Path deviceConfigOldFile = Paths.get(getDeviceOldFilePath(device.getDevice().getID()));

        boolean normalFileExists = Files.exists(deviceConfigFile);
        boolean oldFileExists = Files.exists(deviceConfigOldFile);
        boolean newFileExists = Files.exists(deviceConfigNewFile);

        // A leftover .old from an earlier interrupted rotation is removed first, because an atomic
        // move onto an existing target may fail depending on the platform.
        if (oldFileExists)
        {
            try
            {
                Files.delete(deviceConfigOldFile);
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("AP {}: The old configuration file from device {} could not be deleted", device.getDevice().getAccessPoint().getID(),
                            device.getDevice().getID());
                }
            }
        }

        // If the process stops between these two moves, .old and .new exist without .dev, which
        // the loaders recognise and resolve by reading .new.
        if (normalFileExists && newFileExists)
        {
            try
            {
                Files.move(deviceConfigFile, deviceConfigOldFile, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("AP {}: The dev configuration file from device {} could not be renamed", device.getDevice().getAccessPoint().getID(),
                            device.getDevice().getID());
                }
            }

            try
            {
                Files.move(deviceConfigNewFile, deviceConfigFile, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("AP {}: The new configuration file from device {} could not be renamed", device.getDevice().getAccessPoint().getID(),
                            device.getDevice().getID());
                }
            }

            try
            {
                Files.delete(deviceConfigOldFile);
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("AP {}: The old configuration file from device {} could not be deleted", device.getDevice().getAccessPoint().getID(),
                            device.getDevice().getID());
                }
            }
        }
        else if (!normalFileExists && newFileExists)
        {
            try
            {
                Files.move(deviceConfigNewFile, deviceConfigFile, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("AP {}: The new configuration file from device {} could not be renamed", device.getDevice().getAccessPoint().getID(),
                            device.getDevice().getID());
                }
            }
        }
    }

    @Override
    @EnsuresCondition("persistent.data.loaded")
    public void loadAllDevices()
    {
        if (!this.dataDirectory.isEmpty())
        {
            final List<String> kryoParseExceptionDeviceFilenames = new LinkedList<>();

            final Path dataDirectoryPath = Paths.get(this.dataDirectory);

            try
            {
                final DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dataDirectoryPath);

                for (final Path filePath : directoryStream)
                {
                    boolean loadFile = false;
                    final String filename = filePath.getFileName().toString();

                    // A .dev file is always loaded; a .new file only in the half-rotated state
                    // where .dev is missing and .old exists, as explained in
                    // loadAccessPointWithDevices.
                    if (filename.endsWith(DEVICE_CONFIG_FILE_SUFFIX))
                    {
                        loadFile = true;
                    }
                    else if (filename.endsWith(DEVICE_CONFIG_FILE_NEW_SUFFIX))
                    {
                        final String configFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_SUFFIX);
                        final Path configFile = Paths.get(this.dataDirectory + getSeparator() + configFileName);

                        final String oldConfigFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_OLD_SUFFIX);
                        final Path oldConfigFile = Paths.get(this.dataDirectory + getSeparator() + oldConfigFileName);

                        if (!Files.exists(configFile) && Files.exists(oldConfigFile))
                        {
                            loadFile = true;
                        }
                    }

                    if (loadFile)
                    {
                        // Only parse failures are queued for the retry pass; read errors and
                        // invalid channel indexes are logged and the file is not tried again.
                        try {
                            this.loadDevice(filename);
                        } catch (KryoException e) {
                            kryoParseExceptionDeviceFilenames.add(filename);
                            if (logger.isInfoEnabled())
                            {
                                logger.info("The config file {} could not be parsed. Scheduling file for generic migration.", filename);
                            }
                        }
                        catch (IOException | InvalidChannelIndexException e) {
                            logger.error("The config file " + filename + " could not be read or parsed", e);
                        }
                    }
                }

                directoryStream.close();
            }
            catch (IOException e)
            {
                logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
            }

            // Runs after every readable device file has been loaded and before the retry pass for
            // the files that failed to parse.
            this.addLocalAdapterDeviceIfNeeded();

            tryGenericMigration(kryoParseExceptionDeviceFilenames);

            Condition.fulfilled(this);
        }
    }

    /**
     * Deserializes one device file, migrates it, puts the device into deviceMap, and registers it
     * with its access point using its channel 0 configuration. Listener mode, a delayed access
     * point configuration update and the operation mode, control representation and reference
     * height notifications all follow from the loaded values. A KryoException from reading is not
     * caught here and reaches the caller.
     */
    private void loadDevice(String filename) throws IOException, InvalidChannelIndexException
    {
        final Object deserializedObject;
        try (InputStream inputStream = Files.newInputStream(Paths.get(this.dataDirectory + getSeparator() + filename)))
        {
            final Input input = new Input(inputStream);
            deserializedObject = this.kryo.readClassAndObject(input);
        }

        VersionendPersistentDevice persistentDevice = null;

        // A record in the older PersistentDevice form is wrapped so the release-version migration
        // can run on it; unknown content makes the method return without registering anything.
        if (deserializedObject instanceof VersionendPersistentDevice)
        {
            persistentDevice = (VersionendPersistentDevice) deserializedObject;
        }
        else if (deserializedObject instanceof PersistentDevice)
        {
            persistentDevice = new VersionendPersistentDevice((PersistentDevice) deserializedObject);
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Invalid file content: " + filename);
            }
        }

        if (persistentDevice == null)
        {
            return;
        }

        // Migration runs before the device is registered, so the shared map and the access point
        // receive the migrated state.
        this.migrateDeviceIfNeeded(persistentDevice);

        final ShareableHMIPDevice deserializedDevice = persistentDevice.getDevice();
        ShareableHMIPAccessPoint accessPoint = deserializedDevice.getAccessPoint();

        this.deviceMap.put(deserializedDevice.getID(), deserializedDevice);

        // The channel 0 configuration values are used both to register the device with its access
        // point and, through the timer below, for the delayed access point configuration update.
        JsonObject deviceConfiguration = persistentDevice.getConfiguration().getConfigurationValues(0);
        accessPoint.addExistingDevice(deserializedDevice, deviceConfiguration);

        if (deserializedDevice != null)
        {
            IChannel maintenanceChannel = deserializedDevice.getChannel(0);

            if (maintenanceChannel != null)
            {
                // The listener mode is derived from the stored channel 0 values only when channel
                // 0 describes BURST_RX or PERMANENT_FULL_RX.
                if (maintenanceChannel.getConfigurationParameter("BURST_RX") != null ||
                        maintenanceChannel.getConfigurationParameter("PERMANENT_FULL_RX") != null)
                {
                    try
                    {
                        this.updateListenerModeByParameter(deserializedDevice, persistentDevice.getConfiguration().getConfigurationValues(0).getMap(), false);
                    }
                    catch (InvalidChannelIndexException e)
                    {
                        logger.error(deserializedDevice.getID() + " could not update listener mode, maintenance channel configuration not found", e);
                    }
                }

                if (maintenanceChannel.getConfigurationParameter("UPDATE_SERVER_URL") != null)
                {
                    // The flag passed to the delayed update is true when channel 0 also describes
                    // UPDATE_SERVER_TOKEN.
                    boolean hawkBitUpdate = maintenanceChannel.getConfigurationParameter("UPDATE_SERVER_TOKEN") != null;
                    // update the access point configuration after a delay
                    this.vertx.setTimer(10000, event ->
                    {
                        AccessPointConfigurationUtil.updateConfigurationSpecificAPConfigurationIfNeeded(this.vertx,
                                deserializedDevice.getAccessPoint().getID(), deserializedDevice.getID(), deviceConfiguration.getMap(), hawkBitUpdate);
                    });
                }
            }
        }

        this.updateAndNotifyChannelOperationMode(persistentDevice);
        this.updateAndNotifyControlRepresentation(persistentDevice);
        this.updateAndNotifyReferenceHeight(persistentDevice);

        if (logger.isDebugEnabled())
        {
            logger.debug("Load device from file: " + deserializedDevice.getID());
        }
    }

    /**
     * Retries files that failed to parse during loadAllDevices. Each file is first read by a fresh
     * Kryo whose device serializer is in analyze mode, and the result is thrown away. Only when
     * that read throws a KryoException is loadDevice run again with the main Kryo. If that second
     * attempt fails, the loop stops, and any files left in the list are not tried.
     */
    private void tryGenericMigration(List<String> kryoParseExceptionDeviceFilenames)
    {
        for (final String filename : kryoParseExceptionDeviceFilenames)
        {
            // A new Kryo and device serializer are built for each file so analyze mode never
            // reaches the main serializer; the access point serializer is shared with the main
            // Kryo.
            final Kryo localKryo = new Kryo();
            final HMIPDeviceSerializer localDeviceSerializer = new HMIPDeviceSerializer(this.deviceTypesMap, this.accessPointMap, this.channelCountChangeDevices,
                    true);
            localDeviceSerializer.setAnalyzeMode(true);
            localKryo.addDefaultSerializer(ShareableHMIPDevice.class, localDeviceSerializer);
            localKryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, this.accessPointSerializer);
            InputStream inputStream = null;

            try
            {
                inputStream = Files.newInputStream(Paths.get(this.dataDirectory + getSeparator() + filename));
                final Input input = new Input(inputStream);
                localKryo.readClassAndObject(input);
            }
            catch (KryoException e)
            {
                try {
                    this.loadDevice(filename);
                    if (logger.isInfoEnabled())
                    {
                        logger.info("Generic migration completed successfully for config {}.", filename);
                    }
                }
                catch (Exception e1)
                {
                    logger.error("The config file " + filename + " could finally not be read or parsed", e1);
                    break;
                }

            }
            catch (IOException e)
            {
                logger.error("The config file " + filename + " could not be read or parsed", e);
            }
            catch (Exception e)
            {
                logger.error("Caught exception while parsing " + filename, e);
            }
            finally
            {
                // The stream is opened outside try-with-resources, so it is closed here; an
                // exception on close is ignored.
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception _e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Upgrades a loaded record by release version. Each block runs only while the stored version
     * is below its number and may raise it. For example, a record at version 0 whose type matches
     * none of the listed ids skips the early blocks, reaches 4 in the fourth block, and then moves
     * to 5, 10, 11 and 13. saveNeeded collects whether anything changed, and any exception is
     * logged without stopping the device from loading.
     */
    private void migrateDeviceIfNeeded(VersionendPersistentDevice persistentDevice)
    {
        boolean saveNeeded = false;

        try
        {
            // migrate release version 0 to 1
            if (persistentDevice.getReleaseVersion() < 1)
            {
                // Applies to manufacturer code 1 with one of the listed type ids. The
                // LOW_BAT_LIMIT default from the channel 0 description goes into the pending
                // configuration, and the device is marked config pending so the value is sent out
                // later. Version 1 is recorded only for these types.
                if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1 &&
                        (persistentDevice.getDevice().getDeviceType().getId() == 258 ||
                                persistentDevice.getDevice().getDeviceType().getId() == 286 ||
                                persistentDevice.getDevice().getDeviceType().getId() == 266 ||
                                persistentDevice.getDevice().getDeviceType().getId() == 293 ||
                                persistentDevice.getDevice().getDeviceType().getId() == 294))
                {
                    try
                    {
                        Object defaultValue = persistentDevice.getDevice().getDeviceDescription().getChannelDescriptionList().get(0).getChannelTypeDescription()
                                .getConfigurationDescription().getParameter("LOW_BAT_LIMIT").getDefaultValue();

                        if (persistentDevice.getPendingConfiguration() != null && persistentDevice.getPendingConfiguration().getConfigurationValues(0) != null)
                        {
                            JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);
                            configPending.put("LOW_BAT_LIMIT", defaultValue);
                            persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());

                            persistentDevice.getDevice().setDeviceConfigPending(true);
                        }

                        persistentDevice.setReleaseVersion(1);
                        saveNeeded = true;
                    }
                    catch (Exception e)
                    {
                        logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                    }
                }
            }

            if (persistentDevice.getReleaseVersion() < 2)
            {
                // For the listed types, BURST_RX is removed from channel 0 in both the stored and
                // the pending configuration. Version 2 is recorded only for them, and a missing
                // channel configuration is logged and leaves the version unchanged.
                if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
                        && (persistentDevice.getDevice().getDeviceType().getId() == 320
                                || persistentDevice.getDevice().getDeviceType().getId() == 267
                                || persistentDevice.getDevice().getDeviceType().getId() == 297
                                || persistentDevice.getDevice().getDeviceType().getId() == 312
                                || persistentDevice.getDevice().getDeviceType().getId() == 313
                                || persistentDevice.getDevice().getDeviceType().getId() == 282
                                || persistentDevice.getDevice().getDeviceType().getId() == 281))
                {
                    try
                    {
                        JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(0);
                        config.remove("BURST_RX");
                        persistentDevice.getConfiguration().setConfigurationValues(0, config.getMap());

                        JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);
                        configPending.remove("BURST_RX");
                        persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());

                        persistentDevice.setReleaseVersion(2);
                        saveNeeded = true;
                    }
                    catch (InvalidChannelIndexException e)
                    {
                        logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                    }
                }
            }

            if (persistentDevice.getReleaseVersion() < 3)
            {
                // For the two listed types, CURRENTDETECTION_BEHAVIOR is removed from channels 4
                // to 6 in both configurations and set to the active value in channel 3's stored
                // configuration only.
                if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
                        && (persistentDevice.getDevice().getDeviceType().getId() == 355 || persistentDevice.getDevice().getDeviceType().getId() == 288))
                {
                    try
                    {
                        for (int i = 4; i <= 6; i++)
                        {
                            JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(i);
                            config.remove("CURRENTDETECTION_BEHAVIOR");
                            persistentDevice.getConfiguration().setConfigurationValues(i, config.getMap());

                            JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(i);
                            configPending.remove("CURRENTDETECTION_BEHAVIOR");
                            persistentDevice.getPendingConfiguration().setConfigurationValues(i, configPending.getMap());
                        }
                        JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(3);
                        config.put("CURRENTDETECTION_BEHAVIOR", CurrentDetectionBehavior.CURRENTDETECTION_ACTIVE.name());
                        persistentDevice.getConfiguration().setConfigurationValues(3, config.getMap());
                    }
                    catch (InvalidChannelIndexException e)
                    {
                        logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                    }
                }
            }

            if (persistentDevice.getReleaseVersion() < 4)
            {
                // For the three listed types, LED_DISABLE_CHANNELSTATE is removed from every
                // channel but channel 0, and only on the channels that still have it. Type 320
                // instead gets LONGITUDE and LATITUDE defaults on channel 0 when LONGITUDE is
                // absent.
                if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
                        && (persistentDevice.getDevice().getDeviceType().getId() == 342 || persistentDevice.getDevice().getDeviceType().getId() == 343
                                || persistentDevice.getDevice().getDeviceType().getId() == 348))
                {
                    try
                    {
                        for (int i = 1; i < persistentDevice.getDevice().getChannelList().size(); i++)
                        {
                            JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(i);
                            if (config.containsKey("LED_DISABLE_CHANNELSTATE"))
                            {
                                config.remove("LED_DISABLE_CHANNELSTATE");
                                persistentDevice.getConfiguration().setConfigurationValues(i, config.getMap());

                                // remove the parameter from the pending configuration as well
                                JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(i);
                                configPending.remove("LED_DISABLE_CHANNELSTATE");
                                persistentDevice.getPendingConfiguration().setConfigurationValues(i, configPending.getMap());

                                logger.info("MIGRATION: Device {} remove LED_DISABLE_CHANNELSTATE on channel {}", persistentDevice.getDevice().getID(), i);
                                saveNeeded = true;
                            }
                        }
                    }
                    catch (InvalidChannelIndexException e)
                    {
                        logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                    }
                }
                else if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
                        && persistentDevice.getDevice().getDeviceType().getId() == 320)
                {
                    try
                    {
                        JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(0);
                        if (!config.containsKey("LONGITUDE"))
                        {
                            ConfigurationDescription maintenanceConfigurationDescription =
                                    persistentDevice.getDevice().getDeviceDescription().getChannelDescriptionList().get(0).getChannelTypeDescription().getConfigurationDescription();
                            config.put("LONGITUDE", maintenanceConfigurationDescription.getParameter("LONGITUDE").getDefaultValue());
                            config.put("LATITUDE", maintenanceConfigurationDescription.getParameter("LATITUDE").getDefaultValue());
                            persistentDevice.getConfiguration().setConfigurationValues(0, config.getMap());

                            logger.info("MIGRATION: Device {} add LONGITUDE and LATITUDE on MAINTENANCE channel", persistentDevice.getDevice().getID());
                            saveNeeded = true;
                        }
                    }
                    catch (InvalidChannelIndexException e)
                    {
                        logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                    }
                }

                // When the legacy option is on, each sender channel in the configured index range
                // (defaults 0 to 50, capped by the channel count) has every central link that does
                // not point at the reserved index (default 63) marked TO_BE_REMOVED. One
                // replacement link to the reserved index, built from the last such link, is added
                // as TO_BE_ADDED. For example, central links to 1 and 2 become two removals and
                // one new link to 63.
                if (ServiceProperties.getBool("Legacy.VirtualRemoteControl.Enabled", false))
                {
                    final int reportValueIndex = ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.Reserverd", 63);
                    final int firstVrcChannelIndex = ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.First", 0);
                    final int lastVrcChannelIndex = ServiceProperties.getInt("Legacy.VirtualRemoteControl.ChannelIndex.Last", 50);

                    final ShareableHMIPDevice device = persistentDevice.getDevice();
                    boolean updateLinkConfigPending = false;

                    for (int i = firstVrcChannelIndex; i <= lastVrcChannelIndex && i < device.getChannelList().size(); i++)
                    {
                        final IChannel channel = device.getChannel(i);
                        if (channel != null && channel.getChannelDescription() != null && channel.getChannelDescription().getChannelTypeDescription() != null
                                && LinkRole.SENDER == channel.getChannelDescription().getChannelTypeDescription().getLinkRole())
                        {
                            LinkPartner reportValueUsageLinkPartner = null;

                            for (final LinkPartner linkPartner : channel.getLinkPartners())
                            {
                                if (linkPartner.isCentralDeviceLink() && linkPartner.getChannelIndex() != reportValueIndex)
                                {
                                    updateLinkConfigPending = true;
                                    linkPartner.setState(LinkState.TO_BE_REMOVED);

                                    if (reportValueUsageLinkPartner != null)
                                    {
                                        // Remove link when we already have found the reportValueUsageLinkPartner
                                        logger.info("MIGRATION: Device {} remove duplicated central link {}:{}", device.getID(), linkPartner.getLinkPartnerID(),
                                                linkPartner.getChannelIndex());
                                    }
                                    else
                                    {
                                        // Migrate the link by removing the old link and adding a new link to different channel index
                                        logger.info("MIGRATION: Device {} migrate central link {}:{} to {}:{}", device.getID(), linkPartner.getLinkPartnerID(),
                                                linkPartner.getChannelIndex(), linkPartner.getLinkPartnerID(), reportValueIndex);
                                    }

                                    reportValueUsageLinkPartner = new LinkPartner(linkPartner.getLinkPartnerID(), reportValueIndex, linkPartner.getAddress());
                                    reportValueUsageLinkPartner.setState(LinkState.TO_BE_ADDED);
                                }
                            }

                            if (reportValueUsageLinkPartner != null)
                            {
                                channel.addLinkPartner(reportValueUsageLinkPartner);
                            }
                        }
                    }

                    if (updateLinkConfigPending)
                    {
                        device.updateLinkConfigPending();
                        saveNeeded = true;
                    }
                }

                // Version 4 is recorded for every device, whether or not any of the steps above
                // applied to it.
                persistentDevice.setReleaseVersion(4);
            }

            if (persistentDevice.getReleaseVersion() < 5)
            {
                // Every record reaching this point is raised to 5 and saved, so its new version is
                // persisted even when nothing else changed.
                persistentDevice.setReleaseVersion(5);
                saveNeeded = true;
            }

            // Version 7 is recorded only for the three listed types. Devices of other types stay
            // at 5 here and are carried forward by the later steps.
            if (persistentDevice.getReleaseVersion() < 7)
            {
                if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
                        && (persistentDevice.getDevice().getDeviceType().getId() == 350 || persistentDevice.getDevice().getDeviceType().getId() == 351
                        || persistentDevice.getDevice().getDeviceType().getId() == 352))
                {
                    try
                    {
                        int channelIndex = 5;
                        Object defaultValueHi = persistentDevice.getDevice().getDeviceDescription().getChannelDescriptionList().get(channelIndex).getChannelTypeDescription()
                                .getConfigurationDescription().getParameter("COND_TX_THRESHOLD_HI").getDefaultValue();
                        Object defaultValueLo = persistentDevice.getDevice().getDeviceDescription().getChannelDescriptionList().get(channelIndex).getChannelTypeDescription()
                                .getConfigurationDescription().getParameter("COND_TX_THRESHOLD_LO").getDefaultValue();

                        // update parameter only if we have valid pending config and a valid config
                        if (persistentDevice.getPendingConfiguration() != null
                                && persistentDevice.getPendingConfiguration().getConfigurationValues(channelIndex) != null
                                && persistentDevice.getConfiguration() != null && persistentDevice.getConfiguration().getConfigurationValues(channelIndex) != null)
                        {
                            JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(channelIndex);
                            JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(channelIndex);

                            // The pending thresholds on channel 5 are reset to the description
                            // defaults only when the stored values are exactly 271 and 10. The
                            // comparison uses doubleValue, so an integer 271 and a double 271.0
                            // both match.
                            Object currentValueHi = config.getValue("COND_TX_THRESHOLD_HI");
                            Object currentValueLo = config.getValue("COND_TX_THRESHOLD_LO");

                            if (((Number) currentValueHi).doubleValue() == 271 && ((Number) currentValueLo).doubleValue() == 10)
                            {
                                configPending.put("COND_TX_THRESHOLD_HI", defaultValueHi);
                                configPending.put("COND_TX_THRESHOLD_LO", defaultValueLo);

                                persistentDevice.getPendingConfiguration().setConfigurationValues(channelIndex, configPending.getMap());
                                persistentDevice.getDevice().setDeviceConfigPending(true);
                            }
                        }
                        persistentDevice.setReleaseVersion(7);
                        saveNeeded = true;
                    }
                    catch (Exception e)
                    {
                        logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                    }
                }
            }

            if (persistentDevice.getReleaseVersion() < 8)
            {
                if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
                        && (persistentDevice.getDevice().getDeviceType().getId() == 332
                    || persistentDevice.getDevice().getDeviceType().getId() == 333
                    || persistentDevice.getDevice().getDeviceType().getId() == 323
                    || persistentDevice.getDevice().getDeviceType().getId() == 324))
                {
                    try
                    {
                        // Only self-links on channel 4 that come from this device's channels 1 or
                        // 2 and are not being removed are considered. If such a link's stored
                        // action type equals TOGGLE_DRIVE_LAST_DIR, its state becomes
                        // TO_BE_ADDED_AND_CONFIGURED when it was already waiting to be added, and
                        // TO_BE_CONFIGURED otherwise.
                        final ShareableHMIPDevice device = persistentDevice.getDevice();
                        int targetChannelIndex = 4;

                        for (final LinkPartner linkPartner : device.getChannel(targetChannelIndex).getLinkPartners())
                        {
                            if (linkPartner.getState() != LinkState.TO_BE_REMOVED &&
                                    device.getID().equals(linkPartner.getLinkPartnerID()) &&
                                    (linkPartner.getChannelIndex() == 1 || linkPartner.getChannelIndex() == 2))
                            {
                                final PersistentDeviceLinkConfiguration linkConfiguration =
                                        persistentDevice.getLinkConfiguration(targetChannelIndex, linkPartner);
                                final PersistentDeviceLinkConfiguration pendingLinkConfiguration =
                                        persistentDevice.getPendingLinkConfiguration(targetChannelIndex, linkPartner);

                                // update parameter LONG_PROFILE_ACTION_TYPE to JUMP only if value was TOGGLE_DRIVE_LAST_DIR
                                if(linkConfiguration.getConfigurationValues().get("LONG_PROFILE_ACTION_TYPE").equals(LinkProfileActionType.PROFILE_ACTION_TYPE_TOGGLE_DRIVE_LAST_DIR.name()))
                                {
                                    pendingLinkConfiguration.getConfigurationValues().put("LONG_PROFILE_ACTION_TYPE", LinkProfileActionType.PROFILE_ACTION_TYPE_JUMP.name());

                                    if (linkPartner.getState() != LinkState.TO_BE_ADDED && linkPartner.getState() != LinkState.TO_BE_ADDED_AND_CONFIGURED)
                                    {
                                        linkPartner.setState(LinkState.TO_BE_CONFIGURED);
                                    }
                                    else
                                    {
                                        linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
                                    }

                                    device.updateLinkConfigPending();
                                }
                            }
                        }

                        persistentDevice.setReleaseVersion(8);
                        saveNeeded = true;
                    }
                    catch (Exception e)
                    {
                        logger.error("Exception during migration of device " + persistentDevice.getDevice().getID(), e);
                    }
                }
            }

            // migrate devices for version 10
            if (persistentDevice.getReleaseVersion() < 10)
            {
                // The compound assignment |= always evaluates its right side, so every helper runs
                // even after an earlier one has already set saveNeeded.
                saveNeeded |= removeParamDutyCycleFromWiredDevices(persistentDevice);
                saveNeeded |= addParamOptimumStartStopToBoschTRVIfNeeded(persistentDevice);
                saveNeeded |= removeParamLogicCombinationFromHDActorsIfNeeded(persistentDevice);
                saveNeeded |= updateStatusInfoDelayTimeOfHDActors(persistentDevice);
                persistentDevice.setReleaseVersion(10);
            }

            // migrate for version 11
            if (persistentDevice.getReleaseVersion() < 11)
            {
                // save default SWD config values: CYCLIC_INFO_MSG, CYCLIC_INFO_MSG_DIS
                saveNeeded |= updateDefaultConfigOfSWD(persistentDevice);
                // The status info delay step from version 10 runs again here, so records that had
                // already reached 10 also pass through it.
                saveNeeded |= updateStatusInfoDelayTimeOfHDActors(persistentDevice);
                persistentDevice.setReleaseVersion(11);
            }

            // migrate for version 13
            if (persistentDevice.getReleaseVersion() < 13)
            {
                // copy the two point hysteresis of a climate control switch transmitter channel into the pending configuration
                if (persistentDevice.getDevice() != null && persistentDevice.getDevice().getChannel(5) != null
                        && persistentDevice.getDevice().getChannel(5).getChannelDescription().getChannelTypeDescription()
                        .getChannelType() == ChannelType.HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER)
                {
                    // Only the hysteresis value is handed to the pending configuration of channel
                    // 5, and the device is marked config pending so that value is sent out.
                    final JsonObject channel5Config = persistentDevice.getConfiguration().getConfigurationValues(5);

                    if (channel5Config.getNumber("TWO_POINT_HYSTERESIS") != null)
                    {
                        final Map<String, Object> additionalPendingData = new HashMap<>();
                        additionalPendingData.put("TWO_POINT_HYSTERESIS",
                                channel5Config.getNumber("TWO_POINT_HYSTERESIS"));
                        persistentDevice.getPendingConfiguration().setConfigurationValues(5, additionalPendingData);
                        persistentDevice.getDevice().setDeviceConfigPending(true);

                        saveNeeded = true; // force an update of the configuration in persistence
                    }
                }
                persistentDevice.setReleaseVersion(13);
            }

            // remove undefined configuration parameters and clean up the link configuration parameters
            saveNeeded |= removeUndefinedConfigurationParameter(persistentDevice);
            saveNeeded |= cleanupAndUpdateLinkConfigurationParameter(persistentDevice);

            // persist migrated config
            if (saveNeeded)
            {
                // saveDevice stores the whole versioned record, so the raised release version is
                // persisted and these blocks are skipped at the next load.
                this.saveDevice(persistentDevice);
            }
        }
        catch (Exception e)
        {
            logger.error("Caught exception while migrating device " + persistentDevice.getDevice().getID(), e);
        }
    }

    /**
     * For device type id 353 only, with no manufacturer check, channel 0 values that are stored as
     * 0 get a pending value: CYCLIC_INFO_MSG becomes 1 and CYCLIC_INFO_MSG_DIS becomes 30. The
     * pending configuration and the config pending flag are updated only when at least one value
     * was added.
     */
    private boolean updateDefaultConfigOfSWD(PersistentDevice persistentDevice) throws InvalidChannelIndexException, ConversionException
    {
        final ShareableHMIPDevice device = persistentDevice.getDevice();
        boolean configurationValuesAdded = false;

        // just apply to SWD devices
        if (device.getDeviceType().getId() != 353)
        {
            return false;
        }

        JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);

        // CYCLIC_INFO_MSG
        final Integer cyclicInfoMsg = persistentDevice.getConfiguration().getConfigurationValues(0).getInteger("CYCLIC_INFO_MSG");
        if (cyclicInfoMsg == 0)
        {
            configPending.put("CYCLIC_INFO_MSG", 1);
            configurationValuesAdded = true;
        }

        // CYCLIC_INFO_MSG_DIS
        final Integer cyclicInfoMsgDis = persistentDevice.getConfiguration().getConfigurationValues(0).getInteger("CYCLIC_INFO_MSG_DIS");
        if (cyclicInfoMsgDis == 0)
        {
            configPending.put("CYCLIC_INFO_MSG_DIS", 30);
            configurationValuesAdded = true;
        }

        if (!configurationValuesAdded)
        {
            return false;
        }

        // add to pending config
        persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());

        persistentDevice.getDevice().setDeviceConfigPending(true);
        return true;
    }

    /**
     * Removes DUTYCYCLE_LIMIT from channel 0 of wired permanent listeners in both configurations.
     * It returns true for every such device, whether or not the parameter was present.
     */
    private boolean removeParamDutyCycleFromWiredDevices(PersistentDevice persistentDevice) throws InvalidChannelIndexException
    {
        ShareableHMIPDevice device = persistentDevice.getDevice();
        if (device.getListenerMode() != ListenerMode.PERMANENT_LISTENER_WIRED)
        {
            return false;
        }

        removeConfigParamFromChannel(persistentDevice, 0, "DUTYCYCLE_LIMIT");
        return true;
    }

    /**
     * For type ids 256 and 327, with no manufacturer check, adds the described default of
     * OPTIMUM_START_STOP to channel 1's stored configuration, but only when channel 1 describes
     * the parameter and the stored values do not already hold it.
     */
    private boolean addParamOptimumStartStopToBoschTRVIfNeeded(PersistentDevice persistentDevice) throws InvalidChannelIndexException
    {
        ShareableHMIPDevice device = persistentDevice.getDevice();
        if ((device.getDeviceType().getId() != 256) && (device.getDeviceType().getId() != 327))
        {
            return false;
        }

        // skip if the parameter is not described for the channel or is already configured
        if (device.getDeviceDescription().getChannelDescriptionList().get(1).getChannelTypeDescription().getConfigurationDescription().getParameter(
                "OPTIMUM_START_STOP") == null)
        {
            return false;
        }

        if (persistentDevice.getConfiguration().getConfigurationValues(1).containsKey("OPTIMUM_START_STOP"))
        {
            return false;
        }

        final Object defaultOptimumStartStopValue = persistentDevice.getDevice().getDeviceDescription().getChannelDescriptionList().get(
                1).getChannelTypeDescription().getConfigurationDescription().getParameter("OPTIMUM_START_STOP").getDefaultValue();

        // add parameter
        persistentDevice.getConfiguration().getConfigurationValues(1).put("OPTIMUM_START_STOP", defaultOptimumStartStopValue);
        return true;
    }

    /**
     * True only for manufacturer code 7 and a type id of at most 11 other than 0 and 2, for
     * example 1, 3 or 11; 12 and above give false.
     */
    private boolean isHDActor(ShareableHMIPDevice device)
    {
        if (device.getDeviceType().getManufacturerCode() != 7)
        {
            return false;
        }

        if (device.getDeviceType().getId() == 0)
        {
            return false;
        }

        if (device.getDeviceType().getId() == 2)
        {
            return false;
        }

        if (device.getDeviceType().getId() > 11)
        {
            return false;
        }

        return true;
    }

    /**
     * Removes both logic combination parameters from channel 1 of every device that passes
     * isHDActor, and reports a change even when neither parameter was stored.
     */
    private boolean removeParamLogicCombinationFromHDActorsIfNeeded(PersistentDevice persistentDevice) throws InvalidChannelIndexException
    {
        ShareableHMIPDevice device = persistentDevice.getDevice();

        if (!isHDActor(device))
        {
            return false;
        }

        removeConfigParamFromChannel(persistentDevice, 1, "LOGIC_COMBINATION");
        removeConfigParamFromChannel(persistentDevice, 1, "LOGIC_COMBINATION_2");
        return true;
    }

    /**
     * Runs only for devices that pass isHDActor with firmware version at most 65554. Each channel
     * 1 value that differs from its target (EVENT_RANDOMTIME_VALUE 2, EVENT_DELAY_UNIT "S",
     * EVENT_DELAY_VALUE 5) is put into the pending configuration. For example, stored values 3,
     * "S" and 5 put only EVENT_RANDOMTIME_VALUE = 2 into pending and return true.
     */
    private boolean updateStatusInfoDelayTimeOfHDActors(PersistentDevice persistentDevice) throws InvalidChannelIndexException, ConversionException
    {
        ShareableHMIPDevice device = persistentDevice.getDevice();

        if (!isHDActor(device))
        {
            return false;
        }

        if (device.getFirmwareVersion() > 65554)
        {
            return false;
        }

        boolean configurationValuesAdded = false;
        JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(1);

        Integer eventRandomValue = persistentDevice.getConfiguration().getConfigurationValues(1).getInteger("EVENT_RANDOMTIME_VALUE");
        if (eventRandomValue != 2)
        {
            configPending.put("EVENT_RANDOMTIME_VALUE", 2);
            configurationValuesAdded = true;
        }

        String eventDelayUnit = persistentDevice.getConfiguration().getConfigurationValues(1).getString("EVENT_DELAY_UNIT");
        if (!eventDelayUnit.equals("S"))
        {
            configPending.put("EVENT_DELAY_UNIT", "S");
            configurationValuesAdded = true;
        }

        Integer eventDelayValue = persistentDevice.getConfiguration().getConfigurationValues(1).getInteger("EVENT_DELAY_VALUE");
        if (eventDelayValue != 5)
        {
            configPending.put("EVENT_DELAY_VALUE", 5);
            configurationValuesAdded = true;
        }

        if (!configurationValuesAdded)
        {
            return false;
        }

        persistentDevice.getPendingConfiguration().setConfigurationValues(1, configPending.getMap());
        persistentDevice.getDevice().setDeviceConfigPending(true);
        return true;
    }

    /**
     * Removes the parameter from one channel in both the stored and the pending configuration, so
     * it is neither kept nor sent out later.
     */
    private void removeConfigParamFromChannel(PersistentDevice persistentDevice, int channelIndex, String configurationIdentifier) throws InvalidChannelIndexException
    {
        persistentDevice.getConfiguration().removeConfigurationValue(channelIndex, configurationIdentifier);
        persistentDevice.getPendingConfiguration().removeConfigurationValue(channelIndex, configurationIdentifier);
    }

    /**
     * Deletes the .ap, .apkx and .bbkx files one after the other; each deletion logs its own
     * failure at trace level, so one failure does not stop the next.
     */
    private void removeAccessPointPersistenceFiles(final String accessPointId)
    {
        Path accessPointFile = Paths.get(getAccessPointFilePath(accessPointId));

        try
        {
            Files.deleteIfExists(accessPointFile);
        }
        catch (Exception e)
        {
            logger.trace("Could not delete file: " + accessPointFile, e);
        }

        accessPointFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, false));

        try
        {
            Files.deleteIfExists(accessPointFile);
        }
        catch (Exception e)
        {
            logger.trace("Could not delete file: " + accessPointFile, e);
        }

        accessPointFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, true));

        try
        {
            Files.deleteIfExists(accessPointFile);
        }
        catch (Exception e)
        {
            logger.trace("Could not delete file: " + accessPointFile, e);
        }

    }

    @Override
    public PersistentDevice loadSpecificDevice(ShareableHMIPDevice device)
    {
        return this.loadSpecificDevice(device, false);
    }

    /**
     * Reads <id>.dev, or <id>.new when .dev is missing and .old exists, the same rule the loaders
     * use. A fresh VersionendPersistentDevice wrapping the given device is returned when no usable
     * file exists, when the content is neither record form, or on an I/O error. A KryoException is
     * not caught and reaches the caller.
     */
    @Override
    public PersistentDevice loadSpecificDevice(final ShareableHMIPDevice device, final boolean fetchConfigOnly)
    {
        Path deviceConfigFile = Paths.get(getDeviceFilePath(device.getID()));
        Path deviceConfigNewFile = Paths.get(getDeviceNewFilePath(device.getID()));
        Path deviceConfigOldFile = Paths.get(getDeviceOldFilePath(device.getID()));

        boolean normalFileExists = Files.exists(deviceConfigFile);
        boolean newFileExists = Files.exists(deviceConfigNewFile);
        boolean oldFileExists = Files.exists(deviceConfigOldFile);

        if (!normalFileExists && (!newFileExists || !oldFileExists))
        {
            return new VersionendPersistentDevice(device);
        }

        if (!normalFileExists && newFileExists && oldFileExists)
        {
            deviceConfigFile = deviceConfigNewFile;
        }

        try (InputStream inputStream = Files.newInputStream(deviceConfigFile))
        {
            final Input input = new Input(inputStream);
            final Object deserializedObject = this.kryo.readClassAndObject(input);

            if (deserializedObject instanceof VersionendPersistentDevice)
            {
                return (VersionendPersistentDevice) deserializedObject;
            }
            else if (deserializedObject instanceof PersistentDevice)
            {
                return (PersistentDevice) deserializedObject;
            }

            return new VersionendPersistentDevice(device);
        }
        catch (IOException e)
        {
            logger.error("The config file of the device " + device.getID() + " could not be read", e);
        }

        return new VersionendPersistentDevice(device);
    }

    @Override
    public void saveNetworkKeyExchangeData(String accessPointId, AccessPointNetworkKeyExchangeDTO keyExchangeDTO, boolean backbone)
    {
        final Path apKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, backbone));

        if (!Files.exists(apKeyExchangeFile))
        {
            try
            {
                Files.createFile(apKeyExchangeFile);
            }
            catch (IOException e)
            {
                logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be created", e);
                return;
            }
        }

        try (OutputStream configFileStream = Files.newOutputStream(apKeyExchangeFile))
        {
            configFileStream.write(keyExchangeDTO.toJson().toString().getBytes());
        }
        catch (IOException e)
        {
            logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be written", e);
        }
    }

    @Override
    public AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(final String accessPointId, boolean backbone)
    {
        final Path apKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, backbone));
        final AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();

        if (Files.exists(apKeyExchangeFile))
        {
            try (InputStream inputStream = Files.newInputStream(apKeyExchangeFile))
            {
                final byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                final JsonObject json = new JsonObject(new String(buffer));
                keyExchangeDTO.init(json);
            }
            catch (IOException e)
            {
                logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be read", e);
            }
        }

        return keyExchangeDTO;
    }

    @Override
    public AccessPointAllKeysExchangeDTO loadAllKeyExchangeData(final String accessPointId)
    {
        final AccessPointAllKeysExchangeDTO keyExchangeDTO = new AccessPointAllKeysExchangeDTO();

        final Path apNwkKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, false));

        if (Files.exists(apNwkKeyExchangeFile))
        {
            try (InputStream inputStream = Files.newInputStream(apNwkKeyExchangeFile))
            {
                AccessPointNetworkKeyExchangeDTO tempExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
                final byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                final JsonObject json = new JsonObject(new String(buffer));
                tempExchangeDTO.init(json);
                keyExchangeDTO.setEncryptedNetworkKey(tempExchangeDTO.getEncryptedNetworkKey());
            }
            catch (IOException e)
            {
                logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be read", e);
            }
        }

        final Path apBbkKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId, true));

        if (Files.exists(apBbkKeyExchangeFile))
        {
            try (InputStream inputStream = Files.newInputStream(apBbkKeyExchangeFile))
            {
                AccessPointNetworkKeyExchangeDTO tempExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
                final byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                final JsonObject json = new JsonObject(new String(buffer));
                tempExchangeDTO.init(json);
                keyExchangeDTO.setEncryptedBackboneKey(tempExchangeDTO.getEncryptedNetworkKey());
            }
            catch (IOException e)
            {
                keyExchangeDTO.setEncryptedBackboneKey(null);
                logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be read", e);
            }
        }
        else
        {
            keyExchangeDTO.setEncryptedBackboneKey(null);
        }

        return keyExchangeDTO;
    }

    private String getAccessPointFilePath(String accessPointID)
    {
        // For example, with data directory "/data" and id "D1", this gives "/data/D1.ap" on a file
        // system that uses "/" as separator.
        return this.dataDirectory + getSeparator() + accessPointID + ACCESS_POINT_CONFIG_FILE_SUFFIX;
    }

    private String getAccessPointNetworkKeyExchangeFilePath(String accessPointID, boolean backbone)
    {
        // The backbone flag picks ".bbkx" over ".apkx" for the same access point id.
        if (backbone)
        {
            return this.dataDirectory + getSeparator() + accessPointID + ACCESS_POINT_BACKBONE_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
        }

        return this.dataDirectory + getSeparator() + accessPointID + ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
    }

    /**
     * The three device paths differ only in suffix, so "D1" maps to D1.dev, D1.new and D1.old in
     * the same directory.
     */
    private String getDeviceFilePath(String deviceID)
    {
        return this.dataDirectory + getSeparator() + deviceID + DEVICE_CONFIG_FILE_SUFFIX;
    }

    private String getDeviceNewFilePath(String deviceID)
    {
        return this.dataDirectory + getSeparator() + deviceID + DEVICE_CONFIG_FILE_NEW_SUFFIX;
    }

    private String getDeviceOldFilePath(String deviceID)
    {
        return this.dataDirectory + getSeparator() + deviceID + DEVICE_CONFIG_FILE_OLD_SUFFIX;
    }

    private String getSeparator()
    {
        // The separator comes from the default file system, so paths are built with the platform's
        // own separator.
        return FileSystems.getDefault().getSeparator();
    }

    private StandardOpenOption[] createOutputStreamOptions()
    {
        // When "Persistence.AlwaysSync" is true, writes use SYNC so each one reaches the storage
        // device before returning. Otherwise the empty array makes Files.newOutputStream use its
        // defaults of CREATE, TRUNCATE_EXISTING and WRITE.
        if (ServiceProperties.getBool("Persistence.AlwaysSync", false))
        {
            return new StandardOpenOption[] {StandardOpenOption.SYNC};
        }

        return new StandardOpenOption[] {};
    }
}
