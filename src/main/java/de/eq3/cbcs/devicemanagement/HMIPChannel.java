/*
 * Implements IChannel over one channel description, which answers configuration parameter lookups,
 * while the channel keeps its own link partners. HMIPDevice builds one per channel description.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of a device, made from its channel description.
 */
public class HMIPChannel implements IChannel {

	private final ChannelDescription channelDescription;
	/**
	 * Kept in insertion order with no duplicate check, and getLinkPartners hands out this list
	 * itself.
	 */
	private final List<LinkPartner> linkPartners = new ArrayList<>();
	private Object channelOperationMode;
	private Object controlRepresentation;
	private Object referenceHeight;

	public HMIPChannel(ChannelDescription channelDescription) {
		this.channelDescription = channelDescription;
	}

	@Override
	public List<LinkPartner> getLinkPartners() {
		return linkPartners;
	}

	@Override
	public void addLinkPartner(LinkPartner linkPartner) {
		linkPartners.add(linkPartner);
	}

	@Override
	public LinkPartner getLinkPartner(String linkPartnerID, int channelIndex) {
		// A linear search where the first partner with both the same ID and the same channel index
		// wins, so a partner added twice is found by its earlier entry.
		for (LinkPartner linkPartner : linkPartners) {
			if (linkPartner.getLinkPartnerID().equals(linkPartnerID) && linkPartner.getChannelIndex() == channelIndex) {
				return linkPartner;
			}
		}
		return null;
	}

	@Override
	public ConfigurationParameter getConfigurationParameter(String name) {
		// Delegates to ConfigurationDescription.getParameter, which compares names with equals and
		// gives null when none matches.
		return channelDescription.getChannelTypeDescription().getConfigurationDescription().getParameter(name);
	}

	@Override
	public ChannelDescription getChannelDescription() {
		return channelDescription;
	}

	@Override
	public void setChannelOperationMode(Object channelOperationMode) {
		this.channelOperationMode = channelOperationMode;
	}

	@Override
	public void setControlRepresentation(Object controlRepresentation) {
		this.controlRepresentation = controlRepresentation;
	}

	@Override
	public void setReferenceHeight(Object referenceHeight) {
		this.referenceHeight = referenceHeight;
	}
}
