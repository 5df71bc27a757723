package de.eq3.cbcs.lib.backbone.lanrouting.util;

/**
 * Is told of every UDP frame that the LAN routing receives.
 */
public interface IUdpFrameReceivedListener {

	/**
	 * Called once per received frame, with its host, its port and its bytes.
	 */
	void onFrameReceived(String host, int port, byte[] data);
}
