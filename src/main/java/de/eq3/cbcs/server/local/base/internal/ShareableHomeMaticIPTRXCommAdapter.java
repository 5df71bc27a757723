package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.Shareable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Speaks with the radio module over a comm device. Each frame, both ways, is 1 byte frame type, 2 bytes payload
 * length (big endian), then the payload:
 * <ul>
 * <li>0x01 SGTIN request, to the module: request id (1 byte).</li>
 * <li>0x81 identify answer, from the module: the request id (1), manufacturer code (2), device type (2), SGTIN
 * (the rest).</li>
 * <li>0x02 configuration, to the module: address (3), duty cycle inactive (1: 1 or 0), network key length (1, 0
 * for none) and key, backbone key length (1, 0 for none) and key.</li>
 * <li>0x82 configuration response, from the module: status (1, 0 when accepted).</li>
 * <li>0x83 route, from the module: a frame to route to its destination on the LAN.</li>
 * </ul>
 * Listeners are called on the Vert.x context that created the adapter, in the order the frames arrive.
 */
public class ShareableHomeMaticIPTRXCommAdapter implements ICommunicationAdapter, Shareable
{
	private static final int SGTIN_REQUEST = 0x01;
	private static final int CONFIGURATION = 0x02;
	private static final int IDENTIFY_ANSWER = 0x81;
	private static final int CONFIGURATION_RESPONSE = 0x82;
	private static final int ROUTE = 0x83;
	private static final int HEADER_LENGTH = 3;

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(ShareableHomeMaticIPTRXCommAdapter.class);

	private final ICommDevice commDevice;
	private final Context context;
	private final List<IResponseListener> responseListeners = new CopyOnWriteArrayList<IResponseListener>();
	private final List<IIdentifyReceivedListener> identifyReceivedListeners = new CopyOnWriteArrayList<IIdentifyReceivedListener>();
	/**
	 * Volatile because the listener may be set from any thread while frames are handled on the
	 * adapter's context.
	 */
	private volatile IRouteToDestinationListener routeToDestinationListener;
	/**
	 * Received bytes that do not make a whole frame yet.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public ShareableHomeMaticIPTRXCommAdapter(ICommDevice commDevice, Vertx vertx) throws CommDeviceException
	{
		this.commDevice = commDevice;
		this.context = vertx.getOrCreateContext();
		// The receiver is set last because onBytesReceived needs the context set just above, and
		// bytes may arrive as soon as it is registered.
		commDevice.setReceiver(this::onBytesReceived);
	}

	public void addResponseListener(IResponseListener listener)
	{
		responseListeners.add(listener);
	}

	public void addIdentifyReceivedListener(IIdentifyReceivedListener listener)
	{
		identifyReceivedListeners.add(listener);
	}

	public void setRouteToDestinationListener(IRouteToDestinationListener listener)
	{
		routeToDestinationListener = listener;
	}

	/**
	 * Drops the response and identify listeners; the route listener stays.
	 */
	public void unregisterListenerForReinitialization()
	{
		responseListeners.clear();
		identifyReceivedListeners.clear();
	}

	/**
	 * Asks the module for its SGTIN; the answer goes to the identify listeners with the same request id.
	 */
	public void getSGTIN(int requestId) throws CommDeviceException
	{
		// Only the low 8 bits are sent, so request id 257 goes out as 1 and is answered as 1.
		sendFrame(SGTIN_REQUEST, new byte[] { (byte) requestId });
	}

	/**
	 * Sends the module its address (3 bytes), keys (null is sent as none) and duty cycle flag; the module's
	 * answer goes to the response listeners.
	 */
	public void configure(int address, byte[] networkKey, byte[] backboneKey, boolean dutyCycleInactive) throws CommDeviceException
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// Only the low 24 bits of the address are sent; higher bits are dropped.
		payload.writeBytes(ByteArrayUtils.getBytes(address, 3));
		payload.write(dutyCycleInactive ? 1 : 0);
		writeKey(payload, networkKey);
		writeKey(payload, backboneKey);
		sendFrame(CONFIGURATION, payload.toByteArray());
	}

	@Override
	public void close()
	{
		commDevice.close();
	}

	private static void writeKey(ByteArrayOutputStream payload, byte[] key)
	{
		byte[] keyOrNone = key == null ? new byte[0] : key;
		// One length byte, so a key must be at most 255 bytes; a null key is sent as length 0 with
		// no key bytes.
		payload.write(keyOrNone.length);
		payload.writeBytes(keyOrNone);
	}

	private void sendFrame(int type, byte[] payload) throws CommDeviceException
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(type);
		// Two length bytes, so a payload must be at most 65535 bytes.
		frame.writeBytes(ByteArrayUtils.getBytes(payload.length, 2));
		frame.writeBytes(payload);
		commDevice.send(frame.toByteArray());
	}

	/**
	 * The device may hand over any chunk of bytes. Whole frames are split off in order, and the
	 * unfinished tail waits for the next call.
	 */
	private void onBytesReceived(byte[] data)
	{
		received.writeBytes(data);
		byte[] buffer = received.toByteArray();
		int offset = 0;
		// The header must be there before its length can be read. For example, 83 00 02 AA BB is
		// one whole frame with end 5, while 83 00 02 AA waits for more.
		while (buffer.length - offset >= HEADER_LENGTH
				&& buffer.length - offset >= HEADER_LENGTH + ByteArrayUtils.readInt(buffer, offset + 1, 2))
		{
			int type = buffer[offset] & 0xFF;
			int end = offset + HEADER_LENGTH + ByteArrayUtils.readInt(buffer, offset + 1, 2);
			byte[] payload = Arrays.copyOfRange(buffer, offset + HEADER_LENGTH, end);
			// Handing each frame to the context keeps listener calls on one thread and in arrival
			// order.
			context.runOnContext(v -> onFrameReceived(type, payload));
			offset = end;
		}
		// Only the bytes after the last whole frame are kept, so a frame split across calls is
		// joined on the next one.
		received.reset();
		received.write(buffer, offset, buffer.length - offset);
	}

	private void onFrameReceived(int type, byte[] payload)
	{
		switch (type)
		{
			case IDENTIFY_ANSWER:
				// Expects at least 5 payload bytes: id (1), manufacturer (2) and type (2).
				// Everything after them becomes an uppercase hex SGTIN.
				String sgtin = ByteArrayUtils.getHexString(Arrays.copyOfRange(payload, 5, payload.length));
				for (IIdentifyReceivedListener listener : identifyReceivedListeners)
				{
					listener.onIdentifyReceived(payload[0] & 0xFF, sgtin, ByteArrayUtils.readInt(payload, 1, 2), ByteArrayUtils.readInt(payload, 3, 2));
				}
				break;
			case CONFIGURATION_RESPONSE:
				// The copy-on-write list lets listeners be added or cleared during this loop; this
				// frame still goes to the listeners present when the loop started.
				for (IResponseListener listener : responseListeners)
				{
					// Only status 0 counts as accepted; every listener gets the same result.
					listener.onResponse(payload[0] == 0);
				}
				break;
			case ROUTE:
				// Frames that come before the route listener is set are dropped.
				if (routeToDestinationListener != null)
				{
					routeToDestinationListener.onRouteToDestination(payload);
				}
				break;
			default:
				logger.warn("Frame of unknown type {} from the radio module dropped", type);
		}
	}
}
