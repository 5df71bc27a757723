/*
 * Drives the local adapter initialization end to end against a scripted radio module and a real
 * Kryo persistence worker, and checks what it publishes and stores. Each test loads the adapter
 * settings through deployAdapter, which swaps the serial port for the in-memory module unless the
 * real port is wanted. The module's configuration payloads and the notifications on the backend
 * address are collected in two blocking queues, which the tests poll with timeouts. The SGTIN the
 * module reports is the key the tests later look up in the shared access point maps and in the
 * persisted data file.
 */
package de.eq3.cbcs.server.local.base.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.persistence.kryo.KryoPersistenceWorker;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeLoader;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.contract.Condition;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LocalServerAdapterInitializationTest
{
	/**
	 * The module answers with this SGTIN, so it is the key expected in the notifications, the
	 * shared maps and the name of the persisted file.
	 */
	private static final String SGTIN = "3014F711A0000000000000AB";
	/**
	 * The network key sent to the module is expected to contain this base, followed by the adapter
	 * address.
	 */
	private static final String KEY_BASE = "00112233445566778899AABBCC";

	/**
	 * Fresh for each test; it holds the persistence data directory, the address file and a port
	 * path that does not exist.
	 */
	@TempDir
	Path dir;

	/**
	 * Each test gets its own instance, closed after the test, so consumers and deployments from
	 * one test do not reach the next.
	 */
	private final Vertx vertx = Vertx.vertx();
	/**
	 * Filled by the event bus consumer registered in deployPersistence, in the order the
	 * notifications arrive.
	 */
	private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
	/**
	 * The payloads of the configuration frames the module received.
	 */
	private final BlockingQueue<String> configurations = new LinkedBlockingQueue<>();
	/**
	 * When set, opening the module fails with it.
	 */
	private CommDeviceException openFailure;

	/**
	 * Plays the radio module: answers the SGTIN request with manufacturer 1, device type 400 and SGTIN, and accepts
	 * every configuration.
	 */
	private final ICommDevice module = new ICommDevice()
	{
		// Set by the adapter before it sends; send answers through it synchronously, so the answer
		// reaches the adapter inside its own send call.
		private Consumer<byte[]> receiver;

		public void setReceiver(Consumer<byte[]> receiver)
		{
			this.receiver = receiver;
		}

		public void send(byte[] frame)
		{
			// A first byte of 0x01 is handled as the SGTIN request; any other frame is handled as
			// a configuration.
			if (frame[0] == 0x01)
			{
				// The answer copies byte 3 of the request into its fourth byte and ends with
				// SGTIN; the rest of the frame is fixed.
				receiver.accept(ByteArrayUtils.getBytes("810011" + ByteArrayUtils.getHexString(new byte[] { frame[3] }) + "00010190" + SGTIN));
			}
			else
			{
				// Bytes 0 to 2 are dropped, so the queue holds the payload from byte 3 on as hex,
				// which the tests compare with the expected address and key.
				configurations.add(ByteArrayUtils.getHexString(Arrays.copyOfRange(frame, 3, frame.length)));
				// Every configuration frame gets this same fixed acknowledgement.
				receiver.accept(ByteArrayUtils.getBytes("82000100"));
			}
		}

		public void close()
		{
		}
	};

	@BeforeEach
	void deployPersistence() throws Exception
	{
		DeviceTypeLoader.loadDeviceTypes(vertx);
		// Registered before the adapter is deployed, so its first notification is not missed.
		vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));
		// Blocks up to ten seconds until the worker is deployed; its data directory lies in the
		// temp dir, where the first test looks for the stored access point.
		vertx.deployVerticle(new KryoPersistenceWorker(),
				new DeploymentOptions().setWorker(true).setConfig(new JsonObject().put("directory", dir.resolve("data").toString())))
				.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
	}

	@AfterEach
	void closeVertx()
	{
		vertx.close();
	}

	/**
	 * Deploys the adapter initialization with the settings of one adapter, on the module or on the real serial port.
	 */
	private Future<String> deployAdapter(boolean realSerialPort, String... settings)
	{
		// Base settings for adapter 1: a port path that does not exist, an address file in the
		// temp dir, and LAN routing on loopback with port 0.
		Properties properties = new Properties();
		properties.put("Adapter.1.Type", "HMIP_CCU2");
		properties.put("Adapter.1.Port", dir.resolve("no-such-port").toString());
		properties.put("Adapter.1.Address.File", dir.resolve("address.conf").toString());
		properties.put("Network.Key.Base", KEY_BASE);
		properties.put("Lan.Routing.Interface", "lo");
		properties.put("Lan.Routing.Multicast.Address", "127.0.0.1");
		properties.put("Lan.Routing.Port", "0");
		// Extra settings come as name and value pairs and override the base ones; for example
		// ("Adapter.1.Address", "C00000") sets one property, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
		{
			properties.put(settings[i], settings[i + 1]);
		}
		ServiceProperties.load(properties);
		// With realSerialPort the plain class opens the configured path, which does not exist;
		// otherwise an anonymous subclass hands out the scripted module, or throws openFailure
		// once a test has set it.
		return vertx.deployVerticle(realSerialPort ? new LocalServerAdapterInitialization() : new LocalServerAdapterInitialization()
		{
			@Override
			public ICommDevice getSerialComDevice(String port) throws CommDeviceException
			{
				if (openFailure != null)
				{
					throw openFailure;
				}
				return module;
			}
		});
	}

	@Test
	public void initializesAndReinitializesTheAdapter() throws Exception
	{
		// The deployment future is not awaited; the test waits for the notification instead.
		deployAdapter(false);
		JsonObject connected = notifications.poll(10, TimeUnit.SECONDS);
		assertEquals("ACCESS_POINT_CONNECTED", connected.getString("notification.type"));
		assertEquals(SGTIN, connected.getString("accesspoint.id"));
		// The condition is fulfilled right after the notification is published.
		for (int i = 0; i < 50 && !Condition.isFulfilled(vertx, "connector.open"); i++)
		{
			// Checks at most 50 times, 100 ms apart, so after about five seconds the assertion
			// below reports the failure.
			Thread.sleep(100);
		}
		assertTrue(Condition.isFulfilled(vertx, "connector.open"));
		assertTrue(vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").containsKey(SGTIN));
		assertInstanceOf(ShareableHomeMaticIPTRXCommAdapter.class, vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter").get(SGTIN));
		// The persistence worker stores the access point as the SGTIN with the suffix .ap in the
		// data directory.
		assertTrue(Files.exists(dir.resolve("data").resolve(SGTIN + ".ap")));

		// A new random address is written to the address file; the network key is the base plus that address.
		Properties addressFile = new Properties();
		try (FileInputStream in = new FileInputStream(dir.resolve("address.conf").toFile()))
		{
			addressFile.load(in);
		}
		String address = addressFile.getProperty("Adapter.1.Address");
		// The generated address is B followed by five hex digits, such as B1A2C3.
		assertTrue(address.matches("B[0-9A-F]{5}"), address);
		// For address B1A2C3 the expected payload is B1A2C3, 00, 10, then the key base, then
		// B1A2C3 and 00 again.
		assertEquals(address + "00" + "10" + KEY_BASE + address + "00", configurations.poll(5, TimeUnit.SECONDS));

		// Sending the SGTIN to this address starts a reinitialization, which publishes another
		// notification and sends another configuration.
		vertx.eventBus().send("adapter.notification.hmip", new JsonObject().put("accesspoint.id", SGTIN));
		assertEquals(SGTIN, notifications.poll(10, TimeUnit.SECONDS).getString("accesspoint.id"));
		// The reinitialization keeps the address: the first six hex digits of its configuration
		// are the address from the file.
		assertEquals(address, configurations.poll(5, TimeUnit.SECONDS).substring(0, 6));
	}

	@Test
	public void takesTheAddressFromTheFileAndReportsErrors() throws Exception
	{
		// A preset address in the file is used instead of a random one.
		Files.writeString(dir.resolve("address.conf"), "Adapter.1.Address=2ABCDE\n");
		deployAdapter(false).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		assertEquals("2ABCDE", configurations.poll(10, TimeUnit.SECONDS).substring(0, 6));
		assertEquals("ACCESS_POINT_CONNECTED", notifications.poll(10, TimeUnit.SECONDS).getString("notification.type"));

		// The nonexistent port still lets the deployment complete; the error arrives as a
		// notification.
		deployAdapter(true).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		assertEquals("LOCAL_ADAPTER_NO_SUCH_PORT", notifications.poll(5, TimeUnit.SECONDS).getString("error.type"));

		// The subclass throws this from getSerialComDevice; deployment still completes and an
		// initialization error is published.
		openFailure = new CommDeviceException("The device did not open", null);
		deployAdapter(false).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		assertEquals("LOCAL_ADAPTER_INITIALIZATION_ERROR", notifications.poll(5, TimeUnit.SECONDS).getString("error.type"));
		openFailure = null;

		// Address C00000 from the settings makes the deployment fail; map and otherwise turn the
		// outcome into the cause or null, so get does not throw.
		Throwable failure = deployAdapter(false, "Adapter.1.Address", "C00000").map(id -> (Throwable) null).otherwise(cause -> cause)
				.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		assertInstanceOf(FatalDeploymentException.class, failure);
		assertEquals("LOCAL_ADAPTER_INITIALIZATION_ERROR", notifications.poll(5, TimeUnit.SECONDS).getString("error.type"));
	}

	@Test
	public void takesTheConfiguredFirstConnectionTimeInTwentyFourHours() throws Exception
	{
		// The timestamp is read in twenty-four hour form in the system time zone, so 12:30:00
		// becomes the epoch milliseconds of 12:30 local time.
		deployAdapter(false, "Adapter.1.DefaultFirstConnectionTimestamp", "2024-01-01 12:30:00");
		assertEquals("ACCESS_POINT_CONNECTED", notifications.poll(10, TimeUnit.SECONDS).getString("notification.type"));
		ShareableHMIPAccessPoint accessPoint = (ShareableHMIPAccessPoint) vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").get(SGTIN);
		assertEquals(LocalDateTime.of(2024, 1, 1, 12, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), accessPoint.getFirstConnectionTime());
	}
}
