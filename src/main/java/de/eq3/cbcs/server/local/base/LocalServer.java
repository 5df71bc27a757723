package de.eq3.cbcs.server.local.base;

import de.eq3.cbcs.persistence.kryo.KryoPersistenceWorker;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeLoader;
import de.eq3.cbcs.server.local.base.internal.LocalServerAdapterInitialization;
import de.eq3.cbcs.server.local.base.internal.LocalServerPersistentDataLoader;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.hmip.accesspoint.update.AccessPointHawkbitServerWorker;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackLoader;
import de.eq3.vertx.manager.VerticleManager;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.IOException;

/**
 * The start of the local server: loads the settings file given as argument and deploys the services.
 */
public class LocalServer
{
	public static final String PERSISTENCE_DIRECTORY = "Persistence.Directory";

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServer.class);

	public static void main(String[] args) throws IOException
	{
		// Exit code 2 marks wrong usage.
		if (args.length != 1)
		{
			System.err.println("Usage: LocalServer <settings file>");
			System.exit(2);
		}
		Vertx vertx = start(args[0]);
		// Blocks JVM exit until Vert.x has closed and its verticles have stopped.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> vertx.close().toCompletionStage().toCompletableFuture().join()));
	}

	/**
	 * Loads the settings, creates Vert.x, fills the device type and firmware pack maps and deploys the services
	 * through the verticle manager, each once the verticles and conditions it waits for are there.
	 */
	public static Vertx start(String settingsFile) throws IOException
	{
		ServiceProperties.load(settingsFile);
		Vertx vertx = Vertx.vertx();
		// Loaded before any deployment, so the shared maps are filled before the services read
		// them.
		DeviceTypeLoader.loadDeviceTypes(vertx);
		AccessPointFirmwarePackLoader.loadFirmwarePacks(vertx);

		VerticleManager manager = new VerticleManager(vertx);
		// Without the property the directory is an empty string.
		JsonObject persistenceConfig = new JsonObject().put("directory", ServiceProperties.get(PERSISTENCE_DIRECTORY, ""));
		// Runs as a worker so that its blocking file access stays off the event loop.
		manager.deploy(new KryoPersistenceWorker(), new DeploymentOptions().setWorker(true).setConfig(persistenceConfig));
		manager.deploy(new LocalServerPersistentDataLoader(), new DeploymentOptions());
		manager.deploy(new LocalServerAdapterInitialization(), new DeploymentOptions());
		manager.deploy(new AccessPointHawkbitServerWorker(), new DeploymentOptions());
		logger.info("SYSTEM: local server started with {}", settingsFile);
		return vertx;
	}
}
