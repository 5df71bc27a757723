/*
 * Loads the persisted access points and then the devices through the persistence.hmip event bus
 * address, once KryoPersistenceWorker is deployed. Only after both requests complete does it
 * fulfil persistent.data.loaded, the condition that LocalServerAdapterInitialization waits for.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForDeployment;

import io.vertx.core.AbstractVerticle;

@WaitForDeployment("KryoPersistenceWorker")
public class LocalServerPersistentDataLoader extends AbstractVerticle
{
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerPersistentDataLoader.class);
	
	private static LocalServerPersistentDataLoader instance;

	@Override
	@EnsuresCondition("persistent.data.loaded")
	public void start()
	{
		// The static reference lets the nested handler pass this verticle to Condition.fulfilled;
		// a later start overwrites it.
		instance = this;
		IPersistenceCommandDTO commandDTO = new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ACESS_POINTS);

		vertx.eventBus().request("persistence.hmip", commandDTO.toJson()).andThen(event ->
		{
			PersistenceBaseCommandDTO loadDevicesCommandDTO = new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICES);
			
			// Sent inside the first reply's handler, so devices load only after access points.
			// andThen runs on failure as well as success, so the condition is fulfilled even if a
			// load fails.
			vertx.eventBus().request("persistence.hmip", loadDevicesCommandDTO.toJson()).andThen(event1 ->
			{
				Condition.fulfilled(LocalServerPersistentDataLoader.instance);
			});
		});

		logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
	}
}
