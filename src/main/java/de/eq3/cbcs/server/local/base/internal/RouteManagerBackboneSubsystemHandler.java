package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.backbone.lanrouting.UdpServer;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;

import java.io.IOException;

/**
 * Sends the frames the radio module routes to the LAN to the address "Lan.Routing.Multicast.Address" on the port
 * "Lan.Routing.Port", through the sockets a UdpServer binds on "Lan.Routing.Interface".
 */
public class RouteManagerBackboneSubsystemHandler implements IRouteToDestinationListener
{
	private final UdpServer udpServer;

	public RouteManagerBackboneSubsystemHandler(Vertx vertx) throws IOException
	{
		udpServer = new UdpServer(vertx);
		udpServer.startReceiveAll();
	}

	@Override
	public void onRouteToDestination(byte[] frame)
	{
		// Port and address are read again on every send, so newly loaded settings apply to the
		// next frame. A port that is not a number throws NumberFormatException here.
		udpServer.send(frame, ServiceProperties.getInt("Lan.Routing.Port", UdpServer.DEFAULT_PORT),
				ServiceProperties.get("Lan.Routing.Multicast.Address", UdpServer.DEFAULT_MULTICAST_ADDRESS));
	}
}
