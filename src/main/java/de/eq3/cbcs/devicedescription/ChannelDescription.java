package de.eq3.cbcs.devicedescription;

/**
 * The description of one channel of a device.
 */
public class ChannelDescription {

	/**
	 * Starts with its own empty type description, so the getter never returns null.
	 */
	private ChannelTypeDescription channelTypeDescription = new ChannelTypeDescription();

	public ChannelTypeDescription getChannelTypeDescription() {
		return channelTypeDescription;
	}
}
