package de.eq3.cbcs.lib.backbone.lanrouting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class UdpServerTest {

	@Test
	public void receivesAndSendsFramesOnLoopback() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed again so the server
		// can bind it.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		Properties settings = new Properties();
		settings.setProperty("Lan.Routing.Interface", "lo");
		settings.setProperty("Lan.Routing.Port", String.valueOf(port));
		ServiceProperties.load(settings);

		Vertx vertx = Vertx.vertx();
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
			UdpServer server = new UdpServer(vertx);
			server.addUdpFrameReceivedListener((host, senderPort, data) -> received.add(host + ":" + senderPort + ":" + new String(data)));
			server.startReceiveAll();
			// Polls at most 100 × 50 ms = 5 s, until isSourceHost accepts the loopback address,
			// before the first datagram goes out.
			for (int i = 0; i < 100 && !server.isSourceHost("127.0.0.1"); i++) {
				Thread.sleep(50);
			}

			peer.send(new DatagramPacket("frame".getBytes(), 5, InetAddress.getLoopbackAddress(), port));
			// The expected string carries the peer's OS-chosen port, because the listener reports
			// the sender's port and not the server's.
			assertEquals("127.0.0.1:" + peer.getLocalPort() + ":frame", received.poll(5, TimeUnit.SECONDS));

			server.send(new byte[] {1, 2, 3}, peer.getLocalPort(), "127.0.0.1");
			// The 16-byte buffer is larger than the 3-byte reply, so only packet.getLength() bytes
			// are compared below.
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			peer.setSoTimeout(5000);
			peer.receive(packet);
			assertArrayEquals(new byte[] {1, 2, 3}, java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
			// The reply must come from the configured port, not from some other local socket.
			assertEquals(port, packet.getPort());
		} finally {
			vertx.close();
		}
	}
}
