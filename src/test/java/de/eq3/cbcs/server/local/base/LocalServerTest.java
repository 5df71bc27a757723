/*
 * Starts the whole local server twice from one settings file that names a temp data directory, a
 * free port for the Hawkbit listener and loopback LAN routing. The first run adds access point AP1
 * and device DEV1 through the shared maps and persistence requests, then shuts down. The second
 * run must have loaded both once the "persistent.data.loaded" condition holds, and must answer an
 * HTTP poll for AP1 on that port with a body that contains its configData path.
 */
package de.eq3.cbcs.server.local.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.vertx.manager.contract.Condition;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LocalServerTest
{
	@Test
	public void startsWithTheSavedAccessPointsAndDevices(@TempDir Path dir) throws Exception
	{
		int port;
		// Port 0 gives a free port; the socket is closed so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// One properties text, reused unchanged by both starts so they share the data directory
		// and the port.
		Path settings = Files.writeString(dir.resolve("settings.properties"), "Persistence.Directory=" + dir.resolve("data")
				+ "\nAccessPoint.Hawkbit.Port=" + port + "\nLan.Routing.Interface=lo\n");

		Vertx first = LocalServer.start(settings.toString());
		// The device-type map is read only after loading has signalled completion.
		awaitCondition(first);
		DeviceType apType = first.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
				.get(new DeviceTypeMapKey(1, 270)).getDeviceTypeByVersion(0);
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint("AP1", "A1", apType, 1000L);
		first.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put("AP1", accessPoint);
		// AP1 is in the shared map before the request, which names it only by id.
		request(first, new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, "AP1").toJson());
		DeviceType deviceType = first.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
				.get(new DeviceTypeMapKey(1, 401)).getDeviceTypeByVersion(0);
		ShareableHMIPDevice device = new ShareableHMIPDevice("DEV1", deviceType.getDeviceDescription(), "ADDR1", 0, 0, (byte) 0,
				ListenerMode.BURST_LISTENER, deviceType);
		device.setAccessPoint(accessPoint);
		first.sharedData().getLocalMap("devicemanagement.hmip.devices").put("DEV1", device);
		request(first, new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE, "DEV1").toJson());
		// Waits for the close to finish, so the second server can bind the same port.
		first.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

		Vertx second = LocalServer.start(settings.toString());
		try
		{
			awaitCondition(second);
			assertTrue(second.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").containsKey("AP1"));
			assertTrue(second.sharedData().getLocalMap("devicemanagement.hmip.devices").containsKey("DEV1"));
			// The poll goes to the Hawkbit-style controller path for AP1 on the configured port.
			String poll = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/DEFAULT/controller/v1/AP1"))
					.build(), BodyHandlers.ofString()).body();
			// The body is passed as the failure message, so a mismatch shows what came back.
			assertTrue(poll.contains("/AP1/configData"), poll);
		}
		finally
		{
			second.close();
		}
	}

	private static void awaitCondition(Vertx vertx) throws InterruptedException
	{
		// Polls at most 100 × 100 ms = 10 s; the assertion after the loop fails if the condition
		// never holds.
		for (int i = 0; i < 100 && !Condition.isFulfilled(vertx, "persistent.data.loaded"); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(Condition.isFulfilled(vertx, "persistent.data.loaded"));
	}

	private static void request(Vertx vertx, JsonObject command) throws Exception
	{
		// The reply body is ignored; get throws if the request fails or takes longer than 10 s.
		vertx.eventBus().request("persistence.hmip", command).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
	}
}
