package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;

import java.util.List;

/**
 * A channel of a device with its link partners.
 */
public interface IChannel {

	/**
	 * HMIPChannel hands out its live list, so callers' changes alter the channel's links.
	 */
	List<LinkPartner> getLinkPartners();

	/**
	 * In HMIPChannel there is no duplicate check; getLinkPartner returns the earliest match.
	 */
	void addLinkPartner(LinkPartner linkPartner);

	/**
	 * @return the link to that channel of that partner, or null when there is none
	 */
	LinkPartner getLinkPartner(String linkPartnerID, int channelIndex);

	/**
	 * @return the described configuration parameter of that name, or null when the channel has none
	 */
	ConfigurationParameter getConfigurationParameter(String name);

	/**
	 * Gives the channel type, the link role and the configuration parameters.
	 */
	ChannelDescription getChannelDescription();

	/**
	 * Sets the operation mode the channel's configuration gives it.
	 */
	void setChannelOperationMode(Object channelOperationMode);

	/**
	 * Sets the control representation the channel's configuration gives it.
	 */
	void setControlRepresentation(Object controlRepresentation);

	/**
	 * Sets the reference height the channel's configuration gives it.
	 */
	void setReferenceHeight(Object referenceHeight);
}
