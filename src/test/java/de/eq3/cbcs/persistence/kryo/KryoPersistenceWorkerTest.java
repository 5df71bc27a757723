/*
 * Runs KryoPersistenceWorker as a worker verticle on real Vertx instances and drives it only
 * through JSON requests to "persistence.hmip", then checks what a new Vertx started on the same
 * temp directory loads. Helpers put access points and devices into the Vertx shared local maps
 * before sending the ADD or SAVE command, which names them only by id. Every Vertx started is kept
 * in a list and closed after each test, and ServiceProperties is reset to empty settings so a
 * property loaded by one test does not carry into the next. The tests cover configuration and link
 * values, key exchange data, imports, existence queries, recovery of an interrupted save,
 * migration of older records, and the empty reply when no directory is configured.
 */
package de.eq3.cbcs.persistence.kryo;

import static de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.google.gson.Gson;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeLoader;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceConfiguration;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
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

import io.vertx.core.DeploymentOptions;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

class KryoPersistenceWorkerTest
{
    /**
     * One directory per test; every start within that test points at it, so later instances read
     * what earlier ones wrote.
     */
    @TempDir
    Path dir;

    private final List<Vertx> instances = new ArrayList<>();

    @AfterEach
    void tearDown()
    {
        instances.forEach(Vertx::close);
        ServiceProperties.load(new Properties());
    }

    @Test
    void savesDevicesConfigurationsLinksAndKeysForTheNextStart() throws Exception
    {
        final Vertx first = start(dir.toString());
        final ShareableHMIPAccessPoint accessPoint = addAccessPoint(first);
        final ShareableHMIPDevice device = addDevice(first, "DEV1", accessPoint);
        // DEV1 is already in the shared map, so the command only needs its id.
        send(first, new PersistenceDeviceCommandDTO(PERSISTENCE_COMMAND_ADD_DEVICE, "DEV1"));

        // pending values equal to the configuration are dropped only with optimisation
        send(first, values(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION, Map.of("LONG_PRESS_TIME", 4, "DOUBLE_PRESS_TIME", 2)));
        assertEquals(json("DOUBLE_PRESS_TIME", 2), send(first, channel(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION)));
        // Without optimisation, LONG_PRESS_TIME 4 is kept, so pending now holds both values.
        send(first, values(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION, Map.of("LONG_PRESS_TIME", 4)));
        // Saving the configuration without optimisation leaves the pending values as they were, as
        // the next assertion shows.
        send(first, values(PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION, Map.of("DOUBLE_PRESS_TIME", 2)));
        assertEquals(json("DOUBLE_PRESS_TIME", 2).put("LONG_PRESS_TIME", 4), send(first, channel(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION)));
        // The optimised save drops the pending DOUBLE_PRESS_TIME 2, because it now equals the
        // configuration; only LONG_PRESS_TIME 4, which differs from the new 5, stays pending.
        send(first, values(PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, Map.of("LONG_PRESS_TIME", 5)));
        assertEquals(json("LONG_PRESS_TIME", 4), send(first, channel(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION)));

        // The partner has to be on the channel before ADD_DEVICE_LINK names it as DEV2 channel 3.
        device.getChannel(1).addLinkPartner(new LinkPartner("DEV2", 3, "ADDR2"));
        send(first, link(PERSISTENCE_COMMAND_ADD_DEVICE_LINK, null));
        send(first, link(PERSISTENCE_COMMAND_SAVE_DEVICE_LINK, Map.of("A", 1)));
        // Pending {A:1, B:2} against the saved {A:1} keeps only B:2, since A already matches.
        send(first, link(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, Map.of("A", 1, "B", 2)));
        assertEquals(json("A", 1), send(first, link(PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, null)));
        assertEquals(json("B", 2), send(first, link(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK, null)));
        // Removing the link clears both the saved and the pending values, so both loads return an
        // empty object.
        send(first, link(PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK, null));
        assertEquals(new JsonObject(), send(first, link(PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, null)));
        assertEquals(new JsonObject(), send(first, link(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK, null)));

        // Network key bytes {1, 2} and backbone key byte {3}, checked after the restart.
        send(first, keys(PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, 1, 2));
        send(first, keys(PERSISTENCE_COMMAND_SAVE_BACKBONE_KEY_EXCHANGE_DATA, 3));

        final PersistentDeviceConfiguration importedConfiguration = new PersistentDeviceConfiguration();
        importedConfiguration.addChannelConfiguration(device, 0);
        importedConfiguration.setConfigurationValues(0, Map.of("CYCLIC_INFO_MSG", 7));
        // An imported device record given as JSON with the field names the import reads: DEV2
        // channel 3 as partner on channel 1, and channel 0 configured with CYCLIC_INFO_MSG 7
        // through a Gson-serialised PersistentDeviceConfiguration.
        final JsonObject imported = new JsonObject().put("id", "DEV3").put("address", "ADDR3").put("accessPointId", "AP1").put("listenerMode", 2)
                .put("deviceTypeId", 401).put("manufacturerCode", 1).put("firmwareVersion", 0).put("securityCounter", 0).put("inclusionState", 1)
                .put("deviceConfigPending", false).put("linkConfigPending", false).put("updateState", 0).put("availableFirmwareVersion", 0)
                .put("firstInclusionTimestamp", 5L).put("updateID", 0).put("configRequestPendingChannels", "")
                .put("channelspecification0", new JsonArray())
                .put("channelspecification1", new JsonArray().add(new JsonObject().put("linkPartnerId", "DEV2").put("channelIndex", 3)))
                .put("configuration", new JsonObject(new Gson().toJson(importedConfiguration)))
                .put("configurationPending", new JsonObject(new Gson().toJson(new PersistentDeviceConfiguration())))
                .put("linkConfiguration", new JsonArray()).put("linkConfigurationPending", new JsonArray());
        // The import map is keyed by device id, so several devices could come in one command.
        send(first, new PersistenceMapStringObjectCommandDTO(PERSISTENCE_COMMAND_ADD_DEVICES_FROM_IMPORT, Map.of("DEV3", imported)));

        final Vertx second = start(dir.toString());
        // Access points are loaded before devices, because a device read from disk resolves its
        // access point from the shared map by id.
        send(second, new PersistenceBaseCommandDTO(PERSISTENCE_COMMAND_LOAD_ACESS_POINTS));
        send(second, new PersistenceBaseCommandDTO(PERSISTENCE_COMMAND_LOAD_DEVICES));
        final LocalMap<String, ShareableHMIPDevice> devices = devices(second);
        assertEquals("AP1", devices.get("DEV1").getAccessPoint().getID());
        assertNotNull(devices.get("DEV1").getChannel(1).getLinkPartner("DEV2", 3));
        // The access point is also registered in the device map under its own id, with type 270.
        assertEquals(270, devices.get("AP1").getDeviceType().getId());
        // The merged result of the two configuration saves above: LONG_PRESS_TIME 5 and
        // DOUBLE_PRESS_TIME 2.
        assertEquals(json("LONG_PRESS_TIME", 5).put("DOUBLE_PRESS_TIME", 2), send(second, channel(PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION)));
        assertNotNull(devices.get("DEV3").getChannel(1).getLinkPartner("DEV2", 3));
        assertEquals(7, send(second, new PersistenceDeviceChannelCommandDTO(PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, "DEV3", 0))
                .getInteger("CYCLIC_INFO_MSG"));
        final JsonObject allKeys = send(second, new PersistenceAccessPointCommandDTO(PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA, "AP1"));
        // LOAD_ALL returns both keys under separate names.
        assertArrayEquals(new byte[] {1, 2}, allKeys.getBinary("encrypted.network.key"));
        assertArrayEquals(new byte[] {3}, allKeys.getBinary("encrypted.backbone.key"));
        // LOAD_BACKBONE returns the backbone key {3} under the network-key name.
        assertArrayEquals(new byte[] {3}, send(second, new PersistenceAccessPointCommandDTO(PERSISTENCE_COMMAND_LOAD_BACKBONE_KEY_EXCHANGE_DATA, "AP1"))
                .getBinary("encrypted.network.key"));

        // No LOAD commands are sent here; loading one access point with its devices also puts DEV1
        // into the device map.
        final Vertx third = start(dir.toString());
        assertEquals("AP1", send(third, new PersistenceAccessPointCommandDTO(PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES, "AP1"))
                .getString("primaryAccessPointId"));
        assertNotNull(devices(third).get("DEV1"));
    }

    @Test
    void answersWhetherAnAccessPointIsPersisted() throws Exception
    {
        final Vertx vertx = start(dir.toString());
        final ShareableHMIPDevice device = addDevice(vertx, "DEV1", addAccessPoint(vertx));
        device.setInclusionState(InclusionState.INCLUDED);
        send(vertx, new PersistenceDeviceCommandDTO(PERSISTENCE_COMMAND_SAVE_DEVICE, "DEV1"));

        // AP1 itself is reported as primary and the device id DEV1 as secondary, while the unknown
        // AP2 is absent.
        assertEquals("IN_PERSISTENCE_PRIMARY", existence(vertx, "AP1"));
        assertEquals("IN_PERSISTENCE_SECONDARY", existence(vertx, "DEV1"));
        assertEquals("NOT_IN_PERSISTENCE", existence(vertx, "AP2"));

        // An access point imported from a plain map becomes primary at once and disappears again
        // after DELETE_ACESS_POINT.
        send(vertx, new PersistenceMapStringObjectCommandDTO(PERSISTENCE_COMMAND_ADD_ACCESS_POINT_FROM_IMPORT, Map.of("id", "AP2", "address", "A2",
                "manufacturerCode", 1, "deviceTypeId", 270, "firmwareVersion", 0, "firstConnectionTime", 9)));
        assertEquals("IN_PERSISTENCE_PRIMARY", existence(vertx, "AP2"));
        send(vertx, new PersistenceAccessPointCommandDTO(PERSISTENCE_COMMAND_DELETE_ACESS_POINT, "AP2"));
        assertEquals("NOT_IN_PERSISTENCE", existence(vertx, "AP2"));
        send(vertx, new PersistenceDeviceCommandDTO(PERSISTENCE_COMMAND_DELETE_DEVICE, "DEV1"));
        assertEquals("NOT_IN_PERSISTENCE", existence(vertx, "DEV1"));
    }

    @Test
    void recoversInterruptedSaveAndMigratesOldRecords() throws Exception
    {
        final Properties settings = new Properties();
        // Loaded before the first start; tearDown resets it.
        settings.setProperty("Legacy.VirtualRemoteControl.Enabled", "true");
        ServiceProperties.load(settings);

        final Vertx first = start(dir.toString());
        final ShareableHMIPAccessPoint accessPoint = addAccessPoint(first);
        // DEV1 gets a central link to channel 5, which must come back unchanged after recovery.
        addDevice(first, "DEV1", accessPoint).getChannel(1).addLinkPartner(new LinkPartner(LinkPartner.CENTRAL_DEVICE_ID, 5, "C"));
        send(first, new PersistenceDeviceCommandDTO(PERSISTENCE_COMMAND_ADD_DEVICE, "DEV1"));
        // interrupted between moving ".dev" to ".old" and ".new" to ".dev"
        Files.move(dir.resolve("DEV1.dev"), dir.resolve("DEV1.new"));
        // An empty ".old" beside ".new" reproduces the state after the first move, with no ".dev"
        // present.
        Files.createFile(dir.resolve("DEV1.old"));

        // a record from before release versions, with a central link on a sender channel
        final ShareableHMIPDevice oldDevice = addDevice(first, "DEV2", accessPoint);
        oldDevice.getChannel(1).addLinkPartner(new LinkPartner(LinkPartner.CENTRAL_DEVICE_ID, 5, "C"));
        final Kryo kryo = new Kryo();
        // Registers the same serializers the worker uses, so the files written here are in the
        // worker's own format.
        kryo.addDefaultSerializer(ShareableHMIPDevice.class, new HMIPDeviceSerializer(types(first), accessPoints(first), new HashMap<>(), true));
        kryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, new HMIPAccessPointSerializer(first));
        final PersistentDevice oldRecord = new PersistentDevice(oldDevice);
        oldRecord.getConfiguration().addChannelConfiguration(oldDevice, 0);
        // The try block closes the Output, which flushes the record to the file before the second
        // start reads it.
        try (Output output = new Output(Files.newOutputStream(dir.resolve("DEV2.dev"))))
        {
            kryo.writeClassAndObject(output, oldRecord);
        }
        // an old record of a switch device whose CYCLIC_INFO_MSG_DIS is 0
        final DeviceType switchType = new Gson().fromJson("{manufacturerCode:1,id:353,deviceDescription:{channelDescriptionList:[{channelTypeDescription:"
                + "{configurationDescription:{parameters:[{name:CYCLIC_INFO_MSG,defaultValue:1},{name:CYCLIC_INFO_MSG_DIS,defaultValue:30}]}}}]}}", DeviceType.class);
        final ShareableHMIPDevice switchDevice = new ShareableHMIPDevice("DEV3", switchType.getDeviceDescription(), "ADDRDEV3", 0, 0, (byte) 0,
                ListenerMode.BURST_LISTENER, switchType);
        switchDevice.setAccessPoint(accessPoint);
        final PersistentDevice switchRecord = new PersistentDevice(switchDevice);
        switchRecord.getConfiguration().addChannelConfiguration(switchDevice, 0);
        switchRecord.getConfiguration().setConfigurationValues(0, Map.of("CYCLIC_INFO_MSG_DIS", 0));
        // The pending configuration gets channel entries, so a value moved there during loading
        // has a place to go.
        switchRecord.getPendingConfiguration().addEmptyChannelConfigurations(0);
        try (Output output = new Output(Files.newOutputStream(dir.resolve("DEV3.dev"))))
        {
            kryo.writeClassAndObject(output, switchRecord);
        }

        final Vertx second = start(dir.toString());
        // Type 353 is put into the new instance's type map before LOAD_DEVICES is sent.
        types(second).put(new DeviceTypeMapKey(1, 353), new ShareableDeviceTypeList(List.of(switchType)));
        send(second, new PersistenceBaseCommandDTO(PERSISTENCE_COMMAND_LOAD_ACESS_POINTS));
        send(second, new PersistenceBaseCommandDTO(PERSISTENCE_COMMAND_LOAD_DEVICES));
        final LocalMap<String, ShareableHMIPDevice> devices = devices(second);
        // DEV1 is read back from the ".new" file with its link ESTABLISHED, and no extra central
        // link to channel 63 is added.
        assertEquals(LinkState.ESTABLISHED, devices.get("DEV1").getChannel(1).getLinkPartner(LinkPartner.CENTRAL_DEVICE_ID, 5).getState());
        assertNull(devices.get("DEV1").getChannel(1).getLinkPartner(LinkPartner.CENTRAL_DEVICE_ID, 63));
        // In the old record, the central link to channel 5 is marked for removal and a new one to
        // channel 63 is marked for adding.
        assertEquals(LinkState.TO_BE_REMOVED, devices.get("DEV2").getChannel(1).getLinkPartner(LinkPartner.CENTRAL_DEVICE_ID, 5).getState());
        assertEquals(LinkState.TO_BE_ADDED, devices.get("DEV2").getChannel(1).getLinkPartner(LinkPartner.CENTRAL_DEVICE_ID, 63).getState());
        // The stored 0 is answered with a pending value of 30, the parameter's default.
        assertEquals(json("CYCLIC_INFO_MSG_DIS", 30),
                send(second, new PersistenceDeviceChannelCommandDTO(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, "DEV3", 0)));
    }

    @Test
    void repliesEmptyWithoutDataDirectory() throws Exception
    {
        // A null directory leaves "directory" out of the config, and the load still answers with
        // an empty object.
        final Vertx vertx = start(null);
        assertEquals(new JsonObject(), send(vertx, new PersistenceAccessPointCommandDTO(PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES, "AP1")));
    }

    /**
     * Each call creates a fresh Vertx, fills its shared device-type map, and waits up to 10 s for
     * the worker verticle to be deployed with the given config.
     */
    private Vertx start(final String directory) throws Exception
    {
        final Vertx vertx = Vertx.vertx();
        instances.add(vertx);
        DeviceTypeLoader.loadDeviceTypes(vertx);
        final JsonObject config = directory == null ? new JsonObject() : new JsonObject().put("directory", directory);
        vertx.deployVerticle(new KryoPersistenceWorker(), new DeploymentOptions().setThreadingModel(ThreadingModel.WORKER).setConfig(config))
                .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
        return vertx;
    }

    private static JsonObject send(final Vertx vertx, final IPersistenceCommandDTO command) throws Exception
    {
        // Blocks up to 10 s for the reply; a failed or missing reply surfaces as an exception from
        // get.
        return vertx.eventBus().<JsonObject>request("persistence.hmip", command.toJson()).toCompletionStage().toCompletableFuture()
                .get(10, TimeUnit.SECONDS).body();
    }

    private static ShareableHMIPAccessPoint addAccessPoint(final Vertx vertx) throws Exception
    {
        // AP1 with address A1, type 270 and 1000L; it is put into the map before ADD_ACESS_POINT
        // refers to it.
        final ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint("AP1", "A1", type(vertx, 270), 1000L);
        accessPoints(vertx).put("AP1", accessPoint);
        send(vertx, new PersistenceAccessPointCommandDTO(PERSISTENCE_COMMAND_ADD_ACESS_POINT, "AP1"));
        return accessPoint;
    }

    /**
     * Only puts a type-401 device into the shared maps and the access point; the caller decides
     * which command persists it.
     */
    private static ShareableHMIPDevice addDevice(final Vertx vertx, final String id, final ShareableHMIPAccessPoint accessPoint)
    {
        final DeviceType type = type(vertx, 401);
        final ShareableHMIPDevice device = new ShareableHMIPDevice(id, type.getDeviceDescription(), "ADDR" + id, 0, 0, (byte) 0,
                ListenerMode.BURST_LISTENER, type);
        device.setAccessPoint(accessPoint);
        accessPoint.addDevice(device);
        devices(vertx).put(id, device);
        return device;
    }

    private static String existence(final Vertx vertx, final String accessPointId) throws Exception
    {
        return send(vertx, new PersistenceAccessPointCommandDTO(PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST, accessPointId))
                .getString("access.point.persistence.query.result");
    }

    private static IPersistenceCommandDTO values(final PersistenceCommandType type, final Map<String, Object> values)
    {
        // Every channel helper addresses DEV1 channel 1, and link addresses DEV1 channel 1 with
        // partner DEV2 channel 3.
        return new PersistenceDeviceChannelValuesCommandDTO(type, "DEV1", 1, values);
    }

    private static IPersistenceCommandDTO channel(final PersistenceCommandType type)
    {
        return new PersistenceDeviceChannelCommandDTO(type, "DEV1", 1);
    }

    private static IPersistenceCommandDTO link(final PersistenceCommandType type, final Map<String, Object> values)
    {
        return values == null ? new PersistenceDeviceLinkCommandDTO(type, "DEV1", 1, "DEV2", 3)
                : new PersistenceDeviceLinkValuesCommandDTO(type, "DEV1", 1, "DEV2", 3, values);
    }

    private static IPersistenceCommandDTO keys(final PersistenceCommandType type, final int... key)
    {
        // Each int is narrowed to one byte, so varargs such as 1, 2 give the key {1, 2}.
        final byte[] bytes = new byte[key.length];
        for (int i = 0; i < key.length; i++)
        {
            bytes[i] = (byte) key[i];
        }
        return new PersistenceAccessPointNetworkKeyExchangeCommandDTO(type, "AP1", new AccessPointNetworkKeyExchangeDTO(bytes));
    }

    private static JsonObject json(final String key, final Object value)
    {
        return new JsonObject().put(key, value);
    }

    private static DeviceType type(final Vertx vertx, final int id)
    {
        // Manufacturer code 1 and the entry for version 0 of the given type id.
        return types(vertx).get(new DeviceTypeMapKey(1, id)).getDeviceTypeByVersion(0);
    }

    private static LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> types(final Vertx vertx)
    {
        return vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
    }

    private static LocalMap<String, ShareableHMIPAccessPoint> accessPoints(final Vertx vertx)
    {
        return vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
    }

    private static LocalMap<String, ShareableHMIPDevice> devices(final Vertx vertx)
    {
        return vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
    }
}
