package de.eq3.cbcs.devicedescription;

/**
 * The type of a channel: its function, its role in links and its configuration parameters.
 */
public class ChannelTypeDescription {

	/**
	 * channelType and linkRole stay null until filled in; the configuration description starts
	 * empty, never null.
	 */
	private ChannelType channelType;
	private LinkRole linkRole;
	private ConfigurationDescription configurationDescription = new ConfigurationDescription();

	public ChannelType getChannelType() {
		return channelType;
	}

	public LinkRole getLinkRole() {
		return linkRole;
	}

	public ConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}
}
