package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Values of the configuration parameter CURRENTDETECTION_BEHAVIOR.
 */
public enum CurrentDetectionBehavior {
	/**
	 * The only value of this parameter that this enum defines.
	 */
	CURRENTDETECTION_ACTIVE
}
