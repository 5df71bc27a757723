package de.eq3.cbcs.devicedescription;

/**
 * The function of a channel.
 */
public enum ChannelType {
	/**
	 * The only channel function this enum defines.
	 */
	HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER
}
