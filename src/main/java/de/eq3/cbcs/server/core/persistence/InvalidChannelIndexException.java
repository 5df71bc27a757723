package de.eq3.cbcs.server.core.persistence;

/**
 * Thrown when a configuration holds no values for a channel.
 */
public class InvalidChannelIndexException extends Exception {

	/**
	 * The index goes into the message, so logs show which channel.
	 */
	public InvalidChannelIndexException(int channelIndex) {
		super("No configuration for channel " + channelIndex);
	}
}
