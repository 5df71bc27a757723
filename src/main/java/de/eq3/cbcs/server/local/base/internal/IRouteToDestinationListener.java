package de.eq3.cbcs.server.local.base.internal;

/**
 * Gets each frame that the radio module asks to route to its destination on the LAN.
 */
public interface IRouteToDestinationListener
{
	/**
	 * Gets the payload of a route frame, without its 3-byte header.
	 */
	void onRouteToDestination(byte[] frame);
}
