/*
 * Tests the shareable transceiver adapter against a scripted device that delivers each answer in
 * two pieces, the first two bytes and the rest, so the adapter has to join fragments into one
 * frame before it reports them. One test follows an SGTIN request to the identify listener; the
 * other pushes a frame from the module through the route handler onto a UDP socket on loopback.
 */
package de.eq3.cbcs.server.local.base.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShareableHomeMaticIPTRXCommAdapterTest
{
	private final Vertx vertx = Vertx.vertx();
	/**
	 * Hex of the last frame sent; the SGTIN answer reuses it from the fourth byte on.
	 */
	private String sent;
	private Consumer<byte[]> module;

	/**
	 * Plays the module: answers the SGTIN request in two pieces and accepts every configuration.
	 */
	private final ICommDevice device = new ICommDevice()
	{
		public void setReceiver(Consumer<byte[]> receiver)
		{
			module = receiver;
		}

		public void send(byte[] data)
		{
			sent = ByteArrayUtils.getHexString(data);
			// A request whose first byte is 1 gets an answer that repeats the request after its
			// first three bytes; any other frame gets the fixed acknowledgement.
			byte[] answer = ByteArrayUtils.getBytes(data[0] == 1 ? "81000A" + sent.substring(6) + "000100403014F711A0" : "82000100");
			// The answer arrives in two receiver calls, the first holding only two bytes.
			module.accept(Arrays.copyOf(answer, 2));
			module.accept(Arrays.copyOfRange(answer, 2, answer.length));
		}

		public void close()
		{
		}
	};

	@AfterEach
	void closeVertx()
	{
		vertx.close();
	}

	@Test
	void identifyAnswerReachesListener() throws Exception
	{
		ShareableHomeMaticIPTRXCommAdapter adapter = new ShareableHomeMaticIPTRXCommAdapter(device, vertx);
		CompletableFuture<String> identified = new CompletableFuture<String>();
		adapter.addIdentifyReceivedListener((requestId, sgtin, manufacturerCode, deviceType) -> identified.complete(requestId + " " + sgtin + " " + manufacturerCode + " " + deviceType));
		adapter.getSGTIN(7);
		// Expects request id 7, the SGTIN bytes from the answer, manufacturer 1 and device type
		// 64.
		assertEquals("7 3014F711A0 1 64", identified.get(5, TimeUnit.SECONDS));
	}

	@Test
	void routeFrameArrivesOnLan() throws Exception
	{
		// Created unbound, so address reuse can be enabled before it binds a free loopback port;
		// the 200 ms timeout lets the loop below resend.
		try (DatagramSocket lan = new DatagramSocket(null))
		{
			lan.setReuseAddress(true);
			lan.bind(new InetSocketAddress("127.0.0.1", 0));
			lan.setSoTimeout(200);
			Properties properties = new Properties();
			properties.put("Lan.Routing.Interface", "lo");
			properties.put("Lan.Routing.Multicast.Address", "127.0.0.1");
			// The adapter routes to the port of this socket.
			properties.put("Lan.Routing.Port", String.valueOf(lan.getLocalPort()));
			ServiceProperties.load(properties);
			ShareableHomeMaticIPTRXCommAdapter adapter = new ShareableHomeMaticIPTRXCommAdapter(device, vertx);
			adapter.setRouteToDestinationListener(new RouteManagerBackboneSubsystemHandler(vertx));
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			// The UDP server binds asynchronously, so the module repeats its frame until one arrives.
			for (int attempt = 0;; attempt++)
			{
				try
				{
					// Each attempt injects the frame again, so a frame lost before the UDP server
					// is bound is replaced; after 26 timeouts of 200 ms the last one is thrown.
					module.accept(ByteArrayUtils.getBytes("830002ABCD"));
					lan.receive(packet);
					break;
				}
				catch (SocketTimeoutException e)
				{
					if (attempt == 25)
					{
						throw e;
					}
				}
			}
			// The LAN receives ABCD, the frame without its first three bytes.
			assertEquals("ABCD", ByteArrayUtils.getHexString(Arrays.copyOf(packet.getData(), packet.getLength())));
		}
	}
}
