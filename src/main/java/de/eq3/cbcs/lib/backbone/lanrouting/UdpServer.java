package de.eq3.cbcs.lib.backbone.lanrouting;

import de.eq3.cbcs.lib.backbone.lanrouting.util.IUdpFrameReceivedListener;
import de.eq3.cbcs.lib.backbone.lanrouting.util.NetworkIPAddresses;
import de.eq3.cbcs.lib.backbone.lanrouting.util.NetworkInfo;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.datagram.DatagramSocketOptions;
import io.vertx.core.net.SocketAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for creating a udp server and receiving messages,
 * add listeners to be notified about new received frames and sending messages.
 */
public class UdpServer {

	/**
	 * Default multicast group that every socket joins; a configured
	 * "Lan.Routing.Multicast.Address" is joined in addition to this one, never instead of it.
	 */
	public final static String DEFAULT_MULTICAST_ADDRESS = "224.0.0.120";
	public final static int DEFAULT_PORT = 43438;

	/**
	 * Value of "Lan.Routing.Interface" that selects every interface; compared case-insensitively.
	 */
	public final static String ALL_INTERFACES = "all";

	/**
	 * All connected sockets.
	 */
	private final Map<String, DatagramSocket> sockets = new LinkedHashMap<>();

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(UdpServer.class);

	/**
	 * Boolean to store if the udp end point is already initialized.
	 */
	private boolean isReceiveAllActive = false;
	private final Vertx vertx;
	/**
	 * All registered listeners.
	 */
	private final List<IUdpFrameReceivedListener> listeners = new ArrayList<>();

	/**
	 * Constructor to create end point for Udp.
	 *
	 * @param vertx vertx
	 * @throws IOException in case of errors during init of udp
	 */
	public UdpServer(Vertx vertx) throws IOException {
		this.vertx = vertx;
	}

	/**
	 * Starts to receive, if not already started
	 */
	public void startReceiveAll() {
		//only if not already active
		if (!isReceiveAllActive) {
			try {
				// Failures in interface lookup or configuration are only logged, and
				// startReceiveAll can then be called again because the active flag stays false.
				List<NetworkInfo> networkInfo = NetworkIPAddresses.getNetworkInformation(false);
				String networkInterface = ServiceProperties.get("Lan.Routing.Interface",
						ALL_INTERFACES);

				for (NetworkInfo netInfo : networkInfo) {
					// The setting may match "all", an interface IP or an interface name; an
					// interface that matches nothing gets no socket.
					if (networkInterface.equalsIgnoreCase(ALL_INTERFACES) ||
							networkInterface.equalsIgnoreCase(netInfo.getIP()) ||
							networkInterface.equalsIgnoreCase(netInfo.getNetworkInterfaceName())) {
						bindSocketForMulticast(netInfo, true);
					}
				}
			} catch (Exception e) {
				logger.warn("SYSTEM: " + e.getMessage());
			}
		}
	}

	/**
	 * True only for addresses whose socket finished binding, because entries are added in the
	 * listen callback and never removed, even by stopReceiveAll.
	 */
	public boolean isSourceHost(String sourceIp) {
		return sockets.containsKey(sourceIp);
	}


	/**
	 * Bind socket on source addresses. Listen for end points which want to send
	 * packets to a specific address. 0.0.0.0 binds to all interfaces. If you have
	 * multiple interfaces, you are required to listen to specific addresses to
	 * ensure that only sockets bound with better specificity intercept packets
	 *
	 * @param netInfo
	 * @param replaceHost
	 */
	public void bindSocketForMulticast(NetworkInfo netInfo, boolean replaceHost) {
		DatagramSocketOptions datagramSocketOptions = new DatagramSocketOptions();
		// Address reuse lets several sockets bind the same port, for example one per interface in
		// startReceiveAll, without failing on the second bind.
		datagramSocketOptions.setReuseAddress(true);

		// With replaceHost the socket binds the wildcard address and the multicast join is tied to
		// the interface by name; otherwise it binds the interface IP and joins without naming an
		// interface.
		String host = replaceHost ? "0.0.0.0" : netInfo.getIP();
		String multicastAddress = ServiceProperties.get("Lan.Routing.Multicast.Address", DEFAULT_MULTICAST_ADDRESS);
		// Set only when the configured group differs from the default, so the default group is
		// never joined twice on one socket.
		boolean customAddress = !DEFAULT_MULTICAST_ADDRESS.equals(multicastAddress);
		int port = ServiceProperties.getInt("Lan.Routing.Port", DEFAULT_PORT);
		logger.info("UDP Routing configuration: trying to bind port {} on {} {} -> {}", port, netInfo.getNetworkInterfaceName(), host, netInfo.getIP());
		try {
			DatagramSocket socket = vertx.createDatagramSocket(datagramSocketOptions);
			// Binding is asynchronous: this method returns before the socket is stored, so
			// isSourceHost and send may not see it yet.
			socket.listen(port, host).andThen(asyncListenResult -> {
				if (asyncListenResult.succeeded()) {
					logger.info("UDP Routing established on network interface " + netInfo.getNetworkInterfaceName() + " : " + host + " (" + netInfo.getIP() +")");
					// Keyed by interface IP, so a second bind for the same IP replaces the map
					// entry without closing the earlier socket.
					sockets.put(netInfo.getIP(), socket);
					// The active flag is set only after a bind succeeds; if every bind fails, a
					// later startReceiveAll tries again.
					isReceiveAllActive = true;
					// Register a handler to process the received messages
					socket.handler(packet -> {
						// Process the message
						byte[] data = packet.data().getBytes();
						SocketAddress sender = packet.sender();
						// Listeners are called in registration order with the same data array, so
						// a listener that changes the bytes affects later listeners.
						for (IUdpFrameReceivedListener listener : listeners) {
							listener.onFrameReceived(sender.host(), sender.port(), data);
						}
					});
					try{
						if(replaceHost){
							// A null source joins the group for all senders rather than for one
							// source-specific sender.
							socket.listenMulticastGroup(DEFAULT_MULTICAST_ADDRESS, netInfo.getNetworkInterfaceName(), null).andThen(asyncResult -> {
								if (asyncResult.succeeded()) {
									// Multicast group successfully started listening
									logger.info("UDP Routing multi cast 'DEFAULT_MULTICAST_ADDRESS' established on network interface {} : {}",
											netInfo.getNetworkInterfaceName(),
											netInfo.getIP());
								} else {
									// Failed to listen on multicast group
									logger.info("UDP Routing multi cast 'DEFAULT_MULTICAST_ADDRESS' could not be established on network interface {} : {}",
											netInfo.getNetworkInterfaceName(),
											host);
								}
							});
							if (customAddress) {
								socket.listenMulticastGroup(multicastAddress, netInfo.getNetworkInterfaceName(), null).andThen(asyncResult -> {
									if (asyncResult.succeeded()) {
										// Multicast group successfully started listening
										logger.info("UDP Routing multi cast '{}' established on network interface {} : {}",
												multicastAddress,
												netInfo.getNetworkInterfaceName(),
												netInfo.getIP());
									} else {
										// Failed to listen on multicast group
										logger.info("UDP Routing multi cast '{}' could not be established on network interface {} : {}",
												multicastAddress,
												netInfo.getNetworkInterfaceName(),
												host);
									}
								});
							}
						}
						else{
							socket.listenMulticastGroup(DEFAULT_MULTICAST_ADDRESS).andThen(asyncResult -> {
								if (asyncResult.succeeded()) {
									// Multicast group successfully started listening
									logger.info("UDP Routing multi cast 'DEFAULT_MULTICAST_ADDRESS' established on network interface {} : {}",
											netInfo.getNetworkInterfaceName(),
											netInfo.getIP());
								} else {
									// Failed to listen on multicast group
									logger.info("UDP Routing multi cast 'DEFAULT_MULTICAST_ADDRESS' could not be established on network interface {} : {}",
											netInfo.getNetworkInterfaceName(),
											host);
								}
							});
							if(customAddress){
								socket.listenMulticastGroup(multicastAddress).andThen(asyncResult -> {
									if (asyncResult.succeeded()) {
										// Multicast group successfully started listening
										logger.info("UDP Routing multi cast '{}' established on network interface {} : {}",
												multicastAddress,
												netInfo.getNetworkInterfaceName(),
												netInfo.getIP());
									} else {
										// Failed to listen on multicast group
										logger.info("UDP Routing multi cast '{}' could not be established on network interface {} : {}",
												multicastAddress,
												netInfo.getNetworkInterfaceName(),
												host);
									}
								});
							}
						}
					}
					catch (Exception e){
						logger.warn(
								"CAUTION - UDP Multicast Routing could not be established for {} on {} {} -> {} Exception: {}", port, netInfo.getNetworkInterfaceName(), host, netInfo.getIP(), e.getMessage());
					}
				}
				else{
					socket.close();
					logger.info("UDP Routing could not be established on network interface " + netInfo.getNetworkInterfaceName() + " : " + netInfo.getIP());
				}
			});
		} catch (Exception e) {
			logger.warn(
					"CAUTION - UDP Routing could not be established for {} on {} {} -> {} Exception: {}", port, netInfo.getNetworkInterfaceName(), host, netInfo.getIP(), e.getMessage());
		}
	}

	/**
	 * Stops to receive on all interfaces
	 */
	public void stopReceiveAll() {
		// Sockets are closed but left in the map, so send still tries them and isSourceHost still
		// reports their IPs.
		for (DatagramSocket socket : sockets.values()) {
			socket.close();
		}
		isReceiveAllActive = false;
	}

	/**
	 * All listeners will be notified about new udp messages.
	 *
	 * @param listener listener
	 */
	public void addUdpFrameReceivedListener(IUdpFrameReceivedListener listener) {
		listeners.add(listener);
	}

	/**
	 * This method sends a message - byte array - to the address and port. This
	 * method will return immediately.
	 *
	 * @param routerFrame The message to be send.
	 * @param port        The port of the target.
	 * @param host          The address of the target.
	 */
	public void send(byte[] routerFrame, int port, String host) {
		Buffer packet = Buffer.buffer(routerFrame);
		// The frame goes out once per bound socket, so with several interfaces the target receives
		// copies; with none, nothing is sent and nothing is logged.
		for (DatagramSocket socket : sockets.values()) {
			socket.send(packet, port, host)
					.andThen(event -> {
						if (!event.succeeded()) {
							// Failed sends are logged at debug level only and are not reported to
							// the caller.
							logger.debug("SYSTEM: Router {} Could not send frame {} because {}", host, ByteArrayUtils.getHexString(routerFrame), event.cause().toString());
						}
					});
		}
	}
}
