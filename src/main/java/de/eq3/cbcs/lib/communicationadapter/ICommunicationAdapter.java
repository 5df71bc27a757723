package de.eq3.cbcs.lib.communicationadapter;

/**
 * An adapter that speaks with a radio module over a comm device.
 */
public interface ICommunicationAdapter
{
	/**
	 * Releases the adapter; what it releases depends on the implementation.
	 */
	void close();
}
