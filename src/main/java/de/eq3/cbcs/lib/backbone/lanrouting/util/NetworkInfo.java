/*
 * Pairs an address string with the name of its interface; NetworkIPAddresses makes one per
 * address, and neither value changes afterwards.
 */
package de.eq3.cbcs.lib.backbone.lanrouting.util;

/**
 * One address of a network interface.
 */
public class NetworkInfo {

	private final String ip;
	private final String networkInterfaceName;

	public NetworkInfo(String ip, String networkInterfaceName) {
		this.ip = ip;
		this.networkInterfaceName = networkInterfaceName;
	}

	public String getIP() {
		return ip;
	}

	public String getNetworkInterfaceName() {
		return networkInterfaceName;
	}
}
