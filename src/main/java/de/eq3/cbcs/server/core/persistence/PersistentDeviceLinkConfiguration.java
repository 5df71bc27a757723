package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration values of the link from a channel of a device to a channel of a partner.
 */
public class PersistentDeviceLinkConfiguration {

	/**
	 * A link is identified by these three fields together; isLinkOf compares all of them.
	 */
	private int channelIndex;
	private String linkPartnerId;
	private int linkPartnerChannelIndex;
	private HashMap<String, Object> configurationValues = new HashMap<>();

	private PersistentDeviceLinkConfiguration() {
		// for Kryo and Gson
	}

	public PersistentDeviceLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		this.channelIndex = channelIndex;
		this.linkPartnerId = linkPartner.getLinkPartnerID();
		this.linkPartnerChannelIndex = linkPartner.getChannelIndex();
	}

	/**
	 * The stored map itself, so changes to it go into this link's configuration.
	 */
	public Map<String, Object> getConfigurationValues() {
		return configurationValues;
	}

	boolean isLinkOf(int channelIndex, LinkPartner linkPartner) {
		return this.channelIndex == channelIndex && linkPartnerId.equals(linkPartner.getLinkPartnerID())
				&& linkPartnerChannelIndex == linkPartner.getChannelIndex();
	}

	/**
	 * @return whether the device still has this link
	 */
	boolean isLinkOf(HMIPDevice device) {
		IChannel channel = device.getChannel(channelIndex);
		// False once the channel or the partner on that channel is gone from the device.
		return channel != null && channel.getLinkPartner(linkPartnerId, linkPartnerChannelIndex) != null;
	}
}
