/*
 * Holds one device's identity, counters, and its inclusion, update and pending-configuration
 * state, with one IChannel per channel description made in the constructor. Annotated reads the
 * getters marked with PersistentProperty in index order, and PropertyHolder stores each
 * enum-valued one as its getValue() int, so each state enum here needs that method. The access
 * point is held either as a live object or as a bare ID. The pending configuration parameters
 * round-trip through a string form so that they fit the record.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.persistence.PersistentProperty;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * A device with one channel per channel description. The getters marked with
 * {@link PersistentProperty} give the stored record, in index order.
 */
public class HMIPDevice {

	/**
	 * Fixed at construction and stored at record index 1.
	 */
	private final String id;
	private final HMIPDeviceDescription deviceDescription;
	private final String address;
	private final int firmwareVersion;
	private final int securityCounter;
	private final byte telegramCounter;
	/**
	 * The only constructor-set field that can change later, through setListenerMode.
	 */
	private ListenerMode listenerMode;
	private final DeviceType deviceType;
	/**
	 * Channel i is the i-th entry of the description's channel list, which getChannel relies on;
	 * the list is filled once and handed out live by getChannelList.
	 */
	private final ArrayList<IChannel> channelList = new ArrayList<>();

	/**
	 * When set, this live access point takes precedence over accessPointId in getAccessPointId.
	 */
	private ShareableHMIPAccessPoint accessPoint;
	private String accessPointId;
	/**
	 * A new device starts as UNKNOWN, which is stored as 0, with both pending flags false.
	 */
	private InclusionState inclusionState = InclusionState.UNKNOWN;
	private boolean deviceConfigPending;
	private boolean linkConfigPending;
	/**
	 * All three update states start as UP_TO_DATE, whose stored value is 0.
	 */
	private HMIPDeviceFirmwareUpdateState updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
	private int availableFirmwareVersion;
	private long firstInclusionTimestamp;
	private byte updateID;
	private int deliveringFirmwareVersion;
	private int otauErrorCount;
	private HMIPDeviceFirmwareLiveUpdateState liveUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;
	private String backboneAddress;
	private HMIPDeviceFirmwareLiveUpdateState liveServerUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;
	private InclusionMetadata inclusionMetaData;

	/**
	 * The parameters for which a configuration request is pending, by channel index.
	 */
	private final TreeMap<Integer, List<String>> configRequestPendingChannelParameterListMap = new TreeMap<>();

	public HMIPDevice(String id, HMIPDeviceDescription deviceDescription, String address, int firmwareVersion, int securityCounter,
			byte telegramCounter, ListenerMode listenerMode, DeviceType deviceType) {
		this.id = id;
		this.deviceDescription = deviceDescription;
		this.address = address;
		this.firmwareVersion = firmwareVersion;
		this.securityCounter = securityCounter;
		this.telegramCounter = telegramCounter;
		this.listenerMode = listenerMode;
		this.deviceType = deviceType;
		// Builds the channels in description order so that a channel's index equals its position;
		// a description with no channels gives a device with none.
		for (ChannelDescription channelDescription : deviceDescription.getChannelDescriptionList()) {
			channelList.add(new HMIPChannel(channelDescription));
		}
	}

	/**
	 * The index fixes the property's place in the stored record and must be unique, since
	 * Annotated keys a TreeMap by it and a repeated index would replace the earlier property.
	 */
	@PersistentProperty(index = 1, name = "id")
	public String getID() {
		return id;
	}

	@PersistentProperty(index = 2, name = "address")
	public String getAddress() {
		return address;
	}

	/**
	 * @return the ID of the access point, or the ID set for it while the access point is not known
	 */
	@PersistentProperty(index = 3, name = "accessPointId")
	public String getAccessPointId() {
		// Returns the live access point's ID when one is set; accessPointId is returned only while
		// accessPoint is null, for example after setAccessPointId but before setAccessPoint.
		return accessPoint != null ? accessPoint.getID() : accessPointId;
	}

	@PersistentProperty(index = 4, name = "listenerMode")
	public ListenerMode getListenerMode() {
		return listenerMode;
	}

	@PersistentProperty(index = 5, name = "deviceTypeId")
	public int getDeviceTypeId() {
		// The device type ID and manufacturer code are stored from the DeviceType rather than kept
		// as fields of their own.
		return deviceType.getId();
	}

	@PersistentProperty(index = 6, name = "manufacturerCode")
	public int getManufacturerCode() {
		return deviceType.getManufacturerCode();
	}

	@PersistentProperty(index = 7, name = "firmwareVersion")
	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	@PersistentProperty(index = 8, name = "securityCounter")
	public int getSecurityCounter() {
		return securityCounter;
	}

	/**
	 * Stored as InclusionState.getValue(), so INCLUDED becomes 1, because PropertyHolder calls
	 * getValue on enum results.
	 */
	@PersistentProperty(index = 9, name = "inclusionState")
	public InclusionState getInclusionState() {
		return inclusionState;
	}

	@PersistentProperty(index = 10, name = "deviceConfigPending")
	public boolean isDeviceConfigPending() {
		return deviceConfigPending;
	}

	@PersistentProperty(index = 11, name = "linkConfigPending")
	public boolean isLinkConfigPending() {
		return linkConfigPending;
	}

	@PersistentProperty(index = 12, name = "updateState")
	public HMIPDeviceFirmwareUpdateState getUpdateState() {
		return updateState;
	}

	@PersistentProperty(index = 13, name = "availableFirmwareVersion")
	public int getAvailableFirmwareVersion() {
		return availableFirmwareVersion;
	}

	@PersistentProperty(index = 14, name = "firstInclusionTimestamp")
	public long getFirstInclusionTimestamp() {
		return firstInclusionTimestamp;
	}

	/**
	 * PropertyHolder reports this property's type as byte.
	 */
	@PersistentProperty(index = 15, name = "updateID")
	public byte getUpdateID() {
		return updateID;
	}

	@PersistentProperty(index = 16, name = "deliveringFirmwareVersion")
	public int getDeliveringFirmwareVersion() {
		return deliveringFirmwareVersion;
	}

	@PersistentProperty(index = 17, name = "otauErrorCount")
	public int getOtauErrorCount() {
		return otauErrorCount;
	}

	@PersistentProperty(index = 18, name = "liveUpdateState")
	public HMIPDeviceFirmwareLiveUpdateState getLiveUpdateState() {
		return liveUpdateState;
	}

	@PersistentProperty(index = 19, name = "backboneAddress")
	public String getBackboneAddress() {
		return backboneAddress;
	}

	@PersistentProperty(index = 20, name = "liveServerUpdateState")
	public HMIPDeviceFirmwareLiveUpdateState getLiveServerUpdateState() {
		return liveServerUpdateState;
	}

	/**
	 * @return the pending parameters as "channel:PARAMETER,PARAMETER;channel:PARAMETER", empty when
	 *         none is pending
	 */
	@PersistentProperty(index = 21, name = "configRequestPendingChannels")
	public String getConfigRequestPendingChannelParameterListMapAsString() {
		// The TreeMap iterates in ascending channel index, so {3=[B], 1=[A, C]} gives "1:A,C;3:B",
		// and an empty map gives the empty string.
		StringJoiner channels = new StringJoiner(";");
		configRequestPendingChannelParameterListMap.forEach(
				(channelIndex, parameters) -> channels.add(channelIndex + ":" + String.join(",", parameters)));
		return channels.toString();
	}

	/**
	 * Replaces the pending parameters by those of the string form that
	 * {@link #getConfigRequestPendingChannelParameterListMapAsString()} gives; null or empty means none.
	 */
	public void setConfigRequestPendingChannelParameterListMapFromString(String channels) {
		// Clears first so that null or empty input leaves no pending parameters rather than
		// keeping the old ones.
		configRequestPendingChannelParameterListMap.clear();
		if (channels == null || channels.isEmpty()) {
			return;
		}
		for (String channel : channels.split(";")) {
			// The limit of 2 splits only at the first colon, so "1:A,C" gives index 1 and
			// parameters [A, C]. Each list is a new ArrayList that can be changed later, and a
			// repeated index replaces its earlier entry.
			String[] indexAndParameters = channel.split(":", 2);
			configRequestPendingChannelParameterListMap.put(Integer.valueOf(indexAndParameters[0]),
					new ArrayList<>(Arrays.asList(indexAndParameters[1].split(","))));
		}
	}

	/**
	 * Link configuration is pending while a link partner of any channel is in a TO_BE_ state.
	 */
	public void updateLinkConfigPending() {
		// Starts false and turns true for any link partner not ESTABLISHED, that is, in any TO_BE_
		// state. A device without links ends false, overwriting whatever setLinkConfigPending set.
		linkConfigPending = false;
		for (IChannel channel : channelList) {
			for (LinkPartner linkPartner : channel.getLinkPartners()) {
				if (linkPartner.getState() != LinkState.ESTABLISHED) {
					linkConfigPending = true;
				}
			}
		}
	}

	public ArrayList<IChannel> getChannelList() {
		return channelList;
	}

	/**
	 * @return the channel of that index, or null when the device has no such channel
	 */
	public IChannel getChannel(int channelIndex) {
		// An index at or past the channel count gives null.
		return channelIndex < channelList.size() ? channelList.get(channelIndex) : null;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public HMIPDeviceDescription getDeviceDescription() {
		return deviceDescription;
	}

	public ShareableHMIPAccessPoint getAccessPoint() {
		return accessPoint;
	}

	/**
	 * Setting null makes getAccessPointId fall back to the ID from setAccessPointId.
	 */
	public void setAccessPoint(ShareableHMIPAccessPoint accessPoint) {
		this.accessPoint = accessPoint;
	}

	public void setListenerMode(ListenerMode listenerMode) {
		this.listenerMode = listenerMode;
	}

	public void setAccessPointId(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	public InclusionMetadata getInclusionMetaData() {
		return inclusionMetaData;
	}

	public void setInclusionMetaData(InclusionMetadata inclusionMetaData) {
		this.inclusionMetaData = inclusionMetaData;
	}

	public void setInclusionState(InclusionState inclusionState) {
		this.inclusionState = inclusionState;
	}

	public void setDeviceConfigPending(boolean deviceConfigPending) {
		this.deviceConfigPending = deviceConfigPending;
	}

	public void setLinkConfigPending(boolean linkConfigPending) {
		this.linkConfigPending = linkConfigPending;
	}

	public void setUpdateState(HMIPDeviceFirmwareUpdateState updateState) {
		this.updateState = updateState;
	}

	public void setAvailableFirmwareVersion(int availableFirmwareVersion) {
		this.availableFirmwareVersion = availableFirmwareVersion;
	}

	public void setFirstInclusionTimestamp(long firstInclusionTimestamp) {
		this.firstInclusionTimestamp = firstInclusionTimestamp;
	}

	public void setUpdateID(byte updateID) {
		this.updateID = updateID;
	}

	public void setDeliveringFirmwareVersion(int deliveringFirmwareVersion) {
		this.deliveringFirmwareVersion = deliveringFirmwareVersion;
	}

	public void setOtauErrorCount(int otauErrorCount) {
		this.otauErrorCount = otauErrorCount;
	}

	public void setLiveUpdateState(HMIPDeviceFirmwareLiveUpdateState liveUpdateState) {
		this.liveUpdateState = liveUpdateState;
	}

	public void setBackboneAddress(String backboneAddress) {
		this.backboneAddress = backboneAddress;
	}

	public void setLiveServerUpdateState(HMIPDeviceFirmwareLiveUpdateState liveServerUpdateState) {
		this.liveServerUpdateState = liveServerUpdateState;
	}
}
