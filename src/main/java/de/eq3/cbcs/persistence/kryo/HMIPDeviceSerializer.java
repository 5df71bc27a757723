/*
 * Writes a ShareableHMIPDevice to a Kryo stream and rebuilds it, with a version number at the head
 * so older records can still be read. write emits the version, the device's annotated properties,
 * the inclusion key data, the channel count and each channel's link-partner list. read takes the
 * same sequence back in a fixed order, skipping fields the source version did not write and using
 * defaults for them. The device type and access point are looked up in the shared maps. An analyze
 * pass records devices whose stored channel count differs, and a later normal read consumes that
 * record to read the right number of link-partner lists.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.persistence.Annotated;
import de.eq3.cbcs.devicemanagement.persistence.PropertyHolder;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.shareddata.LocalMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class changes the deserialization process of shared map of devices.
 */
public class HMIPDeviceSerializer extends Serializer<ShareableHMIPDevice> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPDeviceSerializer.class);

	/**
	 * Written as the first int of every record. read compares the stored value against thresholds
	 * from 2 to 13 to decide which later fields exist, so any new written field needs a matching
	 * version-gated read block.
	 */
	private final int serializerVersion = 13;

	private final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;
	private final LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
	/**
	 * Maps a device ID to its actual stored channel count. An analyze-mode read fills it, and the
	 * next normal read of that device consumes the entry and removes it.
	 */
	private final Map<String, Integer> channelCountChangeDevices;

	/**
	 * True if this HMIPDevice is a field of PersistentDevice.
	 */
	private final boolean deviceIsFieldOfPersistentDevice;

	/**
	 * The analyze mode is to check if the number of channels have been changed or not.
	 */
	private boolean analyzeMode = false;

	/**
	 * Instantiates a new device serializer.
	 * @param deviceTypesMap the device types map
	 * @param accessPoints the access points
	 * @param channelCountChangeDevices the devices whose number of channels has changed
	 * @param deviceIsFieldOfPersistentDevice true if the serialized
	 *                                        ShareableHMIPDevice is a field of a PersistentDevice
	 */
	public HMIPDeviceSerializer(LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap,
								LocalMap<String, ShareableHMIPAccessPoint> accessPoints,
								Map<String, Integer> channelCountChangeDevices,
								boolean deviceIsFieldOfPersistentDevice) {
		super();
		this.deviceTypesMap = deviceTypesMap;
		this.accessPoints = accessPoints;
		this.channelCountChangeDevices = channelCountChangeDevices;
		this.deviceIsFieldOfPersistentDevice = deviceIsFieldOfPersistentDevice;
	}

	@Override
	public void write(Kryo kryo, Output output, ShareableHMIPDevice object) {
		// Properties are written in the order getProperties() yields them, but read consumes them
		// in a fixed sequence (ID, address, access point ID, listener mode, type, ...). The two
		// orders must match.
		Annotated annotatedDevice = new Annotated(object);

		output.writeInt(serializerVersion);

		for (PropertyHolder property : annotatedDevice.getProperties().values()) {
			// When no access point is resolved, the stored ID string is still written, so read can
			// look it up again in the shared map.
			if (property.getName().equals("accessPointId") && object.getAccessPoint() == null) {
				output.writeString(object.getAccessPointId());
			} else {
				// A property of any other type writes no bytes at all, so it must not appear in
				// read's sequence.
				switch (property.getType()) {
				case "String":
					output.writeString((String) annotatedDevice.getValue(property));
					break;
				case "int":
					output.writeInt((int) annotatedDevice.getValue(property));
					break;
				case "long":
					output.writeLong((long) annotatedDevice.getValue(property));
					break;
				case "byte":
					output.writeByte((byte) annotatedDevice.getValue(property));
					break;
				case "boolean":
					output.writeBoolean((boolean) annotatedDevice.getValue(property));
					break;
				}
			}

		}
		// Layout is a key-mode byte, then a length byte and the key bytes. A lone 0 byte means no
		// metadata. A mode byte followed by 0 means a null or empty key, which read restores as a
		// null key.
		if(object.getInclusionMetaData()!=null){
			InclusionMetadata metadata = object.getInclusionMetaData();
			output.writeByte(metadata.getKeyMode().getValue());
			byte[] inclusionKey = metadata.getInclusionKey();
			if(inclusionKey == null || inclusionKey.length == 0){
				output.writeByte(0);
			}
			else{
				output.writeByte(inclusionKey.length);
				output.writeBytes(inclusionKey);
			}
		}
		else{
			output.writeByte(0);
		}
		// Stored so that a version 10+ read knows how many link-partner lists follow, even if the
		// current device description defines a different number of channels.
		output.writeInt(object.getChannelList().size());
		ArrayList<IChannel> channelList = object.getChannelList();
		for (int i = 0; i < channelList.size(); i++) {
			// Each list is written together with its class, so read can use readClassAndObject and
			// the analyze pass can tell lists apart from other objects.
			kryo.writeClassAndObject(output, channelList.get(i).getLinkPartners());
		}
	}

	@Override
	public ShareableHMIPDevice read(Kryo kryo, Input input, Class<ShareableHMIPDevice> type) {
		// An older version is only logged at debug level. Fields it lacks keep the defaults set
		// below.
		int serializerVersionFromSource = input.readInt();

		if (serializerVersionFromSource < serializerVersion) {
			logger.debug("The source version is older than the current");
		}

		try {
			String deviceID = input.readString();
			String deviceAddress = input.readString();
			String accessPointID = input.readString();
			ListenerMode listenerMode = ListenerMode.getByValue(input.readByte());
			int deviceTypeID = input.readInt();
			int deviceTypeManufacturerCode = input.readInt();
			int firmwareVersion = input.readInt();
			int securityCounter = input.readInt();
			// The telegram counter is not stored and always restarts at 0.
			byte telegramCounter = 0;
			int inclusionState = input.readInt();

			boolean configPending = input.readBoolean();
			boolean linkConfigPending = input.readBoolean();

			HMIPDeviceFirmwareUpdateState updateState = HMIPDeviceFirmwareUpdateState.getByValue(input.readInt());
			int availableFirmwareVersion = input.readInt();

			// These are the defaults for fields older versions did not write. The inclusion time
			// becomes the read time, counters become 0, both live update states are UP_TO_DATE,
			// there is no backbone address and the pending-channel string is empty.
			long firstInclusionTimestamp = System.currentTimeMillis();
			byte updateId = 0;
			int deliveringFirmwareVersion = 0;
			int otauErrorCount = 0;
			HMIPDeviceFirmwareLiveUpdateState liveUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;
			HMIPDeviceFirmwareLiveUpdateState liveServerUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;
			String deviceBackboneAddress = null;
			String configRequestPendingChannels = "";

			// Each block reads only if the source version wrote that field. For example, a version
			// 8 record reads the timestamp, update ID, delivering version and error count, and
			// keeps the defaults for the version 9, 11, 12 and 13 fields.
			if (serializerVersionFromSource >= 6) {
				firstInclusionTimestamp = input.readLong();
				updateId = input.readByte();
			}

			if (serializerVersionFromSource >= 8) {
				deliveringFirmwareVersion = input.readInt();
				otauErrorCount = input.readInt();
			}

			if (serializerVersionFromSource >= 9) {
				liveUpdateState = HMIPDeviceFirmwareLiveUpdateState.getByValue(input.readInt());
			}
			if (serializerVersionFromSource >= 11) {
				deviceBackboneAddress = input.readString();
			}
			if (serializerVersionFromSource >= 12) {
				liveServerUpdateState = HMIPDeviceFirmwareLiveUpdateState.getByValue(input.readInt());
			}
			if (serializerVersionFromSource >= 13) {
				configRequestPendingChannels = input.readString();
			}

			InclusionMetadata inclusionMetaData = null;
			if(serializerVersionFromSource>=7) {
				// A 0 mode byte means write stored no metadata. Otherwise a length byte follows,
				// then exactly that many key bytes.
				byte keyModeByte = input.readByte();
				if(keyModeByte!=0) {
					InclusionKeyMode keyMode = InclusionKeyMode.getByValue(keyModeByte);
					byte keyLength = input.readByte();
					byte[] inclusionKey = null;
					if (keyLength != 0) {
						inclusionKey = input.readBytes(keyLength);
					}
					inclusionMetaData = new InclusionMetadata(deviceID, keyMode, inclusionKey);
				}
			}

			// -1 marks a record from before version 10, which carries no channel count.
			int devFileChannelCount = -1;
			if (serializerVersionFromSource >= 10) {
				devFileChannelCount = input.readInt();
			}

			ShareableDeviceTypeList deviceTypeList = deviceTypesMap
					.get(new DeviceTypeMapKey(deviceTypeManufacturerCode, deviceTypeID));
			DeviceType deviceType = deviceTypeList.getDeviceTypeByVersion(firmwareVersion);

			// LocalMap.get yields null for an unknown ID, and that null is passed on to
			// setAccessPoint.
			ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointID);
			ShareableHMIPDevice newDevice = new ShareableHMIPDevice(deviceID, deviceType.getDeviceDescription(), deviceAddress, firmwareVersion,
						securityCounter, telegramCounter, listenerMode, deviceType);
			newDevice.setAccessPoint(accessPoint);
			newDevice.setInclusionState(InclusionState.getByValue(inclusionState));
			newDevice.setDeviceConfigPending(configPending);
			newDevice.setLinkConfigPending(linkConfigPending);
			newDevice.setUpdateState(updateState);
			newDevice.setAvailableFirmwareVersion(availableFirmwareVersion);
			newDevice.setFirstInclusionTimestamp(firstInclusionTimestamp);
			newDevice.setUpdateID(updateId);
			newDevice.setInclusionMetaData(inclusionMetaData);
			newDevice.setDeliveringFirmwareVersion(deliveringFirmwareVersion);
			newDevice.setOtauErrorCount(otauErrorCount);
			newDevice.setLiveUpdateState(liveUpdateState);
			newDevice.setBackboneAddress(deviceBackboneAddress);
			newDevice.setLiveServerUpdateState(liveServerUpdateState);
			newDevice.setConfigRequestPendingChannelParameterListMapFromString(configRequestPendingChannels);

			// Deserialize Device channels.
			if (serializerVersionFromSource >= 2) {
				// Analyze mode reads channel data only to count it and attaches no link partners.
				// When the device is not a field of a PersistentDevice, it reads no channel data
				// at all.
				if (analyzeMode) {
					int channelCount = newDevice.getChannelList().size();
					if(deviceIsFieldOfPersistentDevice) {
						// The device is a field of a PersistentDevice, whose own List fields
						// are serialized as well. Count them via reflection to exclude them
						// from the channel detection.
						Field[] fields = PersistentDevice.class.getDeclaredFields();
						int persistentDeviceListCount = 0;
						for (Field f: fields) {
							if (List.class.isAssignableFrom(f.getType())) {
								persistentDeviceListCount++;
							}
						}
						// Example: 3 channels plus 2 List fields in PersistentDevice give 5
						// expected lists. If the stream yields 6, channelCount becomes 4 and the
						// entry deviceID -> 4 is recorded.
						int expectedListCount = newDevice.getChannelList().size() + persistentDeviceListCount;
						int listCount = 0;
						// Reads on past this device's own data into the rest of the enclosing
						// record until a null object turns up. Every List found is counted,
						// including the PersistentDevice fields, and that input stays consumed.
						try {
							Object channelObj = kryo.readClassAndObject(input);
							while (channelObj != null) {
								if (channelObj instanceof List) {
									listCount++;
								}
								channelObj = kryo.readClassAndObject(input);
							}
							channelCount = listCount - persistentDeviceListCount;
						} catch(Exception e) {
							/* When we already read the last channel,
							 * there is no channel left, so kryo'll throw an exception. */
							channelCount = listCount - persistentDeviceListCount;
						}
						if (expectedListCount != listCount) {
							// Number of channels has been changed, record it.
							channelCountChangeDevices.put(newDevice.getID(), channelCount);
							if (logger.isDebugEnabled()) {
								logger.debug(
									"Detected mismatch between expected ({}) and actual ({}) number of channels in device id={}.",
									newDevice.getChannelList().size(),
									listCount - persistentDeviceListCount,
									newDevice.getID());
							}
						}
					}
				} else {
					// Chooses how many link-partner lists to read. A count recorded by an earlier
					// analyze pass wins, then the count stored since version 10, and otherwise the
					// current channel list size.
					ArrayList<IChannel> channelList = newDevice.getChannelList();
					int channelCount = channelList.size();
					if (channelCountChangeDevices.containsKey(deviceID)) {
						// Number of channels has been changed.
						channelCount = channelCountChangeDevices.get(deviceID);
						// Removing the entry makes the override apply to a single read only.
						channelCountChangeDevices.remove(deviceID);
					} else if (devFileChannelCount != -1) {
						if (logger.isInfoEnabled()) {
							if (channelCount != devFileChannelCount) {
								logger.info(
										"Detected mismatch between expected ({}) and actual ({}) " +
												"number of channels in device id={}. ",
										channelCount,
										devFileChannelCount,
										deviceID);
							}
						}
						channelCount = devFileChannelCount;
					}
					// Every stored list is read, even beyond the current channel list, so the
					// stream stays in step. For example, 4 channels with 6 stored lists attach the
					// first 4 and discard 2, while 2 stored lists leave channels 3 and 4 without
					// link partners.
					for (int i = 0; i < channelCount; i++) {
						Object channelLinkPartner = kryo.readClassAndObject(input);
						if (i < channelList.size()) {
							// Add link partner if the channel exists
							IChannel linkChannel = channelList.get(i);
							@SuppressWarnings("unchecked")
							List<LinkPartner> linkPartners = (List<LinkPartner>) channelLinkPartner;
							for (LinkPartner linkPartner : linkPartners) {
								linkChannel.addLinkPartner(linkPartner);
							}
						}
					}
				}
			}
			return newDevice;
		} catch (InvalidEnumValueException invalidEnumEx) {
			logger.trace("The deserialized listener mode is invalid", invalidEnumEx);
			// An unknown enum value fails the read: the rest of the record is unread, so nothing
			// after it could be read in step.
			throw new KryoException(invalidEnumEx);
		}
	}

	public boolean isAnalyzeMode() {
		return analyzeMode;
	}

	/**
	 * Switches between a counting pass (true), which fills channelCountChangeDevices, and a normal
	 * read (false), which consumes it. The counting pass must run first for a recorded count to be
	 * used.
	 */
	public void setAnalyzeMode(boolean analyzeMode) {
		this.analyzeMode = analyzeMode;
	}
}
