package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Values of the link parameters *_PROFILE_ACTION_TYPE.
 */
public enum LinkProfileActionType {
	/**
	 * These are two values of the *_PROFILE_ACTION_TYPE link parameters.
	 */
	PROFILE_ACTION_TYPE_JUMP,
	PROFILE_ACTION_TYPE_TOGGLE_DRIVE_LAST_DIR
}
