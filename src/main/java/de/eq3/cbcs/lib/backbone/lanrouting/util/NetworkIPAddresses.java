package de.eq3.cbcs.lib.backbone.lanrouting.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the addresses of the network interfaces of this machine.
 */
public class NetworkIPAddresses {

	/**
	 * Has only static methods, so it is never instantiated.
	 */
	private NetworkIPAddresses() {
	}

	/**
	 * @param includeIPv6 false for IPv4 addresses only
	 * @return one entry per address of every interface that is up, loopback included
	 */
	public static List<NetworkInfo> getNetworkInformation(boolean includeIPv6) throws SocketException {
		List<NetworkInfo> networkInfo = new ArrayList<>();
		// Interfaces that are down are skipped. Every address of an interface that is up gives its
		// own entry.
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!networkInterface.isUp()) {
				continue;
			}
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				if (includeIPv6 || address instanceof Inet4Address) {
					// Uses the textual form from getHostAddress; an IPv6 address may carry a scope
					// suffix, such as fe80::1%eth0.
					networkInfo.add(new NetworkInfo(address.getHostAddress(), networkInterface.getName()));
				}
			}
		}
		return networkInfo;
	}
}
