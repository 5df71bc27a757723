/*
 * Exercises HMIPDeviceSerializer through Kryo. A fully filled PersistentDevice is written and read
 * back, and hand-built byte streams check how reading handles a changed device type, an unknown
 * listener mode and an older serializer version. Each test gets a fresh Vertx whose shared local
 * maps hold one device type under (1, 300) and access point AP1. The serializer is built on those
 * maps and registered as Kryo's default for ShareableHMIPDevice, so a device nested in a
 * PersistentDevice goes through it. The assertSame on the access point shows that reading takes
 * the instance already in the map rather than building a new one.
 */
package de.eq3.cbcs.persistence.kryo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.gson.Gson;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceConfiguration;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceLinkConfiguration;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class HMIPDeviceSerializerTest {

	/**
	 * Manufacturer code 1 and type id 300, the same values the JSON in putDeviceType gives the
	 * type.
	 */
	private static final DeviceTypeMapKey KEY = new DeviceTypeMapKey(1, 300);
	private final Gson gson = new Gson();
	private Vertx vertx;
	private LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes;
	private ShareableHMIPAccessPoint accessPoint;
	private HMIPDeviceSerializer serializer;
	private Kryo kryo;

	@BeforeEach
	void setUp() {
		vertx = Vertx.vertx();
		deviceTypes = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
		// Three channels by default; storedChannelCountDecidesHowManyLinkListsAreRead later swaps
		// in two.
		putDeviceType(3);
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		accessPoint = new ShareableHMIPAccessPoint("AP1", "A1B2C3", null, 0);
		accessPoints.put("AP1", accessPoint);
		// as KryoPersistenceWorker.start sets it up
		serializer = new HMIPDeviceSerializer(deviceTypes, accessPoints, new HashMap<>(), true);
		kryo = new Kryo();
		kryo.addDefaultSerializer(ShareableHMIPDevice.class, serializer);
	}

	@AfterEach
	void tearDown() {
		vertx.close();
	}

	private DeviceType putDeviceType(int channelCount) {
		// For channelCount 3 this gives "{},{},{channelTypeDescription:{linkRole:SENDER}}": every
		// channel is empty except the last, which is a sender.
		String channels = "{},".repeat(channelCount - 1) + "{channelTypeDescription:{linkRole:SENDER}}";
		DeviceType type = gson.fromJson("{manufacturerCode:1,id:300,deviceDescription:{channelDescriptionList:[" + channels + "]}}",
				DeviceType.class);
		// Replaces whatever list sits under KEY, so a call made after writing changes the type
		// that the next read sees.
		deviceTypes.put(KEY, new ShareableDeviceTypeList(List.of(type)));
		return type;
	}

	private PersistentDevice newRecord() {
		// Takes the entry for firmware version 0x010200, the same version the device is built
		// with.
		DeviceType type = deviceTypes.get(KEY).getDeviceTypeByVersion(0x010200);
		ShareableHMIPDevice device = new ShareableHMIPDevice("DEV1", type.getDeviceDescription(), "D1E2F3", 0x010200, 42, (byte) 7,
				ListenerMode.BURST_LISTENER, type);
		device.setAccessPoint(accessPoint);
		device.setInclusionState(InclusionState.INCLUDED);
		device.setInclusionMetaData(new InclusionMetadata("DEV1", InclusionKeyMode.INDIVIDUAL_KEY, new byte[] {1, 2, 3}));
		device.setFirstInclusionTimestamp(1234567L);
		device.setAvailableFirmwareVersion(0x010300);
		device.setDeliveringFirmwareVersion(5);
		device.setOtauErrorCount(2);
		device.setUpdateID((byte) 9);
		device.setDeviceConfigPending(true);
		device.setBackboneAddress("BB01");
		device.setConfigRequestPendingChannelParameterListMapFromString("1:A,B;2:C");
		LinkPartner partner = new LinkPartner("DEV2", 1, "AABBCC");
		partner.setState(LinkState.TO_BE_ADDED);
		// Channel 1 gets DEV2 in state TO_BE_ADDED and channel 2 gets a central link;
		// updateLinkConfigPending then sets the pending flag that is checked after reading.
		device.getChannel(1).addLinkPartner(partner);
		device.getChannel(2).addLinkPartner(new LinkPartner(LinkPartner.CENTRAL_DEVICE_ID, 3, "A1B2C3"));
		device.updateLinkConfigPending();

		PersistentDevice record = new PersistentDevice(device);
		// Gson reads the untyped number X as a double, which is why 1.0 is expected after the
		// round trip.
		record.setConfiguration(gson.fromJson("{channelConfigurations:[{X:1},{}]}", PersistentDeviceConfiguration.class));
		// The link configuration is keyed by channel 2 together with the DEV2 partner and holds
		// one profile value.
		PersistentDeviceLinkConfiguration linkConfiguration = new PersistentDeviceLinkConfiguration(2, partner);
		linkConfiguration.getConfigurationValues().put("LONG_PROFILE_ACTION_TYPE", "PROFILE_ACTION_TYPE_JUMP");
		record.setLinkConfigurations(new ArrayList<>(List.of(linkConfiguration)));
		return record;
	}

	private byte[] write(Object object) {
		// A 256-byte start buffer with maximum -1 lets Kryo grow the buffer without limit.
		Output output = new Output(256, -1);
		// The class is written too, so read can use readClassAndObject and cast without knowing
		// the type in advance.
		kryo.writeClassAndObject(output, object);
		return output.toBytes();
	}

	private PersistentDevice read(byte[] bytes) {
		return (PersistentDevice) kryo.readClassAndObject(new Input(bytes));
	}

	@Test
	void persistentDeviceReadsBackAsWritten() throws Exception {
		byte[] bytes = write(newRecord());
		PersistentDevice record = read(bytes);

		// The record written again gives the same bytes: every stored field came back.
		assertArrayEquals(bytes, write(record));
		ShareableHMIPDevice device = record.getDevice();
		assertEquals("DEV1", device.getID());
		// Same instance, not an equal copy: the access point is resolved through the shared map by
		// its id.
		assertSame(accessPoint, device.getAccessPoint());
		assertEquals(ListenerMode.BURST_LISTENER, device.getListenerMode());
		assertArrayEquals(new byte[] {1, 2, 3}, device.getInclusionMetaData().getInclusionKey());
		assertEquals("1:A,B;2:C", device.getConfigRequestPendingChannelParameterListMapAsString());
		LinkPartner partner = device.getChannel(1).getLinkPartner("DEV2", 1);
		assertEquals(LinkState.TO_BE_ADDED, partner.getState());
		assertTrue(device.isLinkConfigPending());
		assertTrue(device.getChannel(2).getLinkPartners().get(0).isCentralDeviceLink());
		assertEquals(1.0, record.getConfiguration().getConfigurationValues(0).getValue("X"));
		assertEquals("PROFILE_ACTION_TYPE_JUMP", record.getLinkConfiguration(2, partner).getConfigurationValues().get("LONG_PROFILE_ACTION_TYPE"));
	}

	@Test
	void storedChannelCountDecidesHowManyLinkListsAreRead() {
		byte[] bytes = write(newRecord());
		// Written with three channels, but read against a two-channel type.
		putDeviceType(2);

		PersistentDevice record = read(bytes);

		// The rebuilt device follows the two-channel type now in the map, yet channel 1 still has
		// the partner read from the stream.
		assertEquals(2, record.getDevice().getChannelList().size());
		LinkPartner partner = record.getDevice().getChannel(1).getLinkPartner("DEV2", 1);
		// The list of the dropped channel was read past, so the fields after the device still fit.
		assertEquals("PROFILE_ACTION_TYPE_JUMP", record.getLinkConfiguration(2, partner).getConfigurationValues().get("LONG_PROFILE_ACTION_TYPE"));
	}

	/**
	 * Writes the leading fields by hand in read order (serializer version, device id, address,
	 * access point id, listener-mode byte), so a test can stop or change the stream at any point.
	 */
	private Output recordStart(int serializerVersion, int listenerMode) {
		Output output = new Output(256, -1);
		output.writeInt(serializerVersion);
		output.writeString("DEV1");
		output.writeString("D1E2F3");
		output.writeString("AP1");
		output.writeByte(listenerMode);
		return output;
	}

	@Test
	void unknownListenerModeFailsTheRead() {
		// Version 13 with mode 99, which matches no ListenerMode value; the stream ends right
		// after that byte.
		Output output = recordStart(13, 99);
		assertThrows(KryoException.class, () -> serializer.read(kryo, new Input(output.toBytes()), ShareableHMIPDevice.class));
	}

	@Test
	void fieldsAfterAnOlderSerializerVersionKeepTheirDefaults() {
		// Taken before reading, so a timestamp filled from the clock during the read is at least
		// this value.
		long start = System.currentTimeMillis();
		Output output = recordStart(5, ListenerMode.PERMANENT_LISTENER_WIRED.getValue());
		// 300 and 1 match KEY, followed by firmware 0x010200, 42 and the INCLUDED state value, the
		// same values newRecord passes.
		for (int value : new int[] {300, 1, 0x010200, 42, InclusionState.INCLUDED.getValue()}) {
			output.writeInt(value);
		}
		output.writeBoolean(true);
		output.writeBoolean(false);
		output.writeInt(0);
		// Read back as the available firmware version, as the first assertion checks.
		output.writeInt(0x010300);
		// One Kryo-written list per channel of the three-channel type; only the last channel
		// carries DEV2, and it comes back on channel 2.
		for (int channel = 0; channel < 3; channel++) {
			List<LinkPartner> partners = new ArrayList<>();
			if (channel == 2) {
				partners.add(new LinkPartner("DEV2", 1, "AABBCC"));
			}
			kryo.writeClassAndObject(output, partners);
		}

		// Called directly, since the hand-built stream has no Kryo class header in front of the
		// device.
		ShareableHMIPDevice device = serializer.read(kryo, new Input(output.toBytes()), ShareableHMIPDevice.class);

		assertEquals(0x010300, device.getAvailableFirmwareVersion());
		assertTrue(device.getFirstInclusionTimestamp() >= start);
		// Fields that a version-5 stream does not contain keep their defaults: zero, UP_TO_DATE,
		// null or an empty string.
		assertEquals(0, device.getUpdateID());
		assertEquals(0, device.getOtauErrorCount());
		assertEquals(HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE, device.getLiveUpdateState());
		assertNull(device.getBackboneAddress());
		assertNull(device.getInclusionMetaData());
		assertEquals("", device.getConfigRequestPendingChannelParameterListMapAsString());
		assertEquals("DEV2", device.getChannel(2).getLinkPartners().get(0).getLinkPartnerID());
	}
}
