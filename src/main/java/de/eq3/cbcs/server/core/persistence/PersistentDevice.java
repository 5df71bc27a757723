package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored record of a device: the device, its configuration and pending configuration, and
 * the configurations and pending configurations of its links. HMIPDeviceSerializer counts the
 * List fields of this class, so it must keep exactly these two.
 */
public class PersistentDevice {

	private ShareableHMIPDevice device;
	/**
	 * Initialised here so a record made from a device alone, or by the no-arg constructor, starts
	 * with empty configurations, not null.
	 */
	private PersistentDeviceConfiguration configuration = new PersistentDeviceConfiguration();
	private PersistentDeviceConfiguration pendingConfiguration = new PersistentDeviceConfiguration();
	private List<PersistentDeviceLinkConfiguration> linkConfigurations = new ArrayList<>();
	private List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations = new ArrayList<>();

	protected PersistentDevice() {
		// for Kryo
	}

	/**
	 * A record of the device with empty configurations.
	 */
	public PersistentDevice(ShareableHMIPDevice device) {
		this.device = device;
	}

	/**
	 * A record that takes over the device, configurations and link configurations of the other.
	 */
	protected PersistentDevice(PersistentDevice other) {
		// Every field is taken over by reference, so changes through either record show in both.
		this.device = other.device;
		this.configuration = other.configuration;
		this.pendingConfiguration = other.pendingConfiguration;
		this.linkConfigurations = other.linkConfigurations;
		this.pendingLinkConfigurations = other.pendingLinkConfigurations;
	}

	public ShareableHMIPDevice getDevice() {
		return device;
	}

	public void setDevice(ShareableHMIPDevice device) {
		this.device = device;
	}

	public PersistentDeviceConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(PersistentDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public PersistentDeviceConfiguration getPendingConfiguration() {
		return pendingConfiguration;
	}

	public void setPendingConfiguration(PersistentDeviceConfiguration pendingConfiguration) {
		this.pendingConfiguration = pendingConfiguration;
	}

	/**
	 * These getters hand out the live lists, so callers in this package change the record in
	 * place.
	 */
	List<PersistentDeviceLinkConfiguration> getLinkConfigurations() {
		return linkConfigurations;
	}

	List<PersistentDeviceLinkConfiguration> getPendingLinkConfigurations() {
		return pendingLinkConfigurations;
	}

	public void setLinkConfigurations(List<PersistentDeviceLinkConfiguration> linkConfigurations) {
		this.linkConfigurations = linkConfigurations;
	}

	public void setPendingLinkConfigurations(List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations) {
		this.pendingLinkConfigurations = pendingLinkConfigurations;
	}

	/**
	 * @return the configuration of the link from that channel to the partner, or null when none is stored
	 */
	public PersistentDeviceLinkConfiguration getLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return findLinkConfiguration(linkConfigurations, channelIndex, linkPartner);
	}

	/**
	 * @return the pending configuration of the link from that channel to the partner, or null when none is stored
	 */
	public PersistentDeviceLinkConfiguration getPendingLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return findLinkConfiguration(pendingLinkConfigurations, channelIndex, linkPartner);
	}

	static PersistentDeviceLinkConfiguration findLinkConfiguration(List<PersistentDeviceLinkConfiguration> configurations, int channelIndex,
			LinkPartner linkPartner) {
		// The first matching entry wins; null when none matches, also for an empty list.
		for (PersistentDeviceLinkConfiguration configuration : configurations) {
			if (configuration.isLinkOf(channelIndex, linkPartner)) {
				return configuration;
			}
		}
		return null;
	}
}
