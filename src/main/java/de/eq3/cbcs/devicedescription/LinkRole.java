package de.eq3.cbcs.devicedescription;

/**
 * The role a channel takes in a link.
 */
public enum LinkRole {
	/**
	 * The only link role this enum defines.
	 */
	SENDER
}
