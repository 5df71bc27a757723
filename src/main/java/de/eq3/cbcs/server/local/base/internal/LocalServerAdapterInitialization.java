/*
 * Opens serial radio adapters listed as Adapter.1, Adapter.2 and so on, up to the first index with
 * no Adapter.N.Type, and can re-identify one of them on request over the event bus. For each
 * adapter it works out a 24-bit address (from config, from the address file, or as a new random
 * value that it saves), the network and backbone keys where needed, and a first-connection
 * timestamp. It then attaches an HMIPTRXInitialResponseListener and sends getSGTIN(0). The
 * listener is given this object as its Observer, so update publishes the connected notification
 * and fulfils connector.open. The verticle deploys only after persistent.data.loaded, and stop
 * closes every adapter held in adapterList.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.AccessPointErrorType;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.local.base.AdapterConfigurationException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointErrorNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForCondition;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

@WaitForCondition("persistent.data.loaded")
public class LocalServerAdapterInitialization extends AbstractVerticle implements Observer
{
	/**
	 * Sent as the caller id in every notification this verticle publishes, both errors and
	 * connects.
	 */
	protected static final String CALLER_ID = "localAdapterInitialization";
	private static final String ADAPTER_DUTY_CYCLE_INACTIVE = "Adapter.DutyCycleInactive";

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerAdapterInitialization.class);

	/**
	 * Holds the adapters that were actually created, in creation order; reinitializeAdapter turns
	 * a list position into an adapter index, and stop closes every entry.
	 */
	List<ShareableHomeMaticIPTRXCommAdapter> adapterList = new ArrayList<>();
	
	/**
	 * Passed to every response listener; it is false whenever more than one adapter is configured.
	 */
	private boolean accessPointExchangeEnabled = true;

	@Override
	public void start()
	{
		try
		{
			// The handler is registered before any adapter opens; errors during reinitialization
			// are only logged, so one bad request does not remove the consumer.
			vertx.eventBus().consumer("adapter.notification.hmip", message -> {

				JsonObject body = (JsonObject) message.body();
				String accessPointId = body.getString("accesspoint.id");

				try
				{
					reinitializeAdapter(accessPointId);
				}
				catch (Exception e1)
				{
					logger.error("AP " + accessPointId + " could not be reinitialized", e1);
				}
			});

			this.accessPointExchangeEnabled = true;
			
			// An Adapter.2.Type entry means there is a second adapter, which turns off access
			// point exchange for all adapters.
			if (ServiceProperties.has("Adapter.{0}.Type", 2))
			{
				this.accessPointExchangeEnabled = false;
			}
			
			boolean stop = false;
			int i = 1;
			// Indexes are read in sequence from 1, so a gap ends the scan; for example, with
			// Adapter.1 and Adapter.3 configured, only adapter 1 is opened.
			while (!stop)
			{
				if (ServiceProperties.has("Adapter.{0}.Type", i))
				{
					String type = ServiceProperties.get("Adapter.{0}.Type", i);
					if (type != null && type.equalsIgnoreCase("HMIP_CCU2"))
					{
						String port = ServiceProperties.get("Adapter.{0}.Port", i);

						try 
						{
							int apIPaddress = this.getAdapterAddress(i);

							byte[] networkKey;
							byte[] backboneKey;

							// If the address file holds an access point exchange id, no keys are
							// loaded and the listener gets null for both.
							if (this.isUpgradedLocalServer(i))
							{
								networkKey = null;
								backboneKey = null;
							}
							else
							{
								networkKey = getNetworkKey(apIPaddress);
								backboneKey = getBackboneKey(apIPaddress);
							}

							final boolean dutyCycleInactive = ServiceProperties.getBool(ADAPTER_DUTY_CYCLE_INACTIVE, false);
							final long defaultFirstConnectTimestamp = this.getDefaultFirstConnectionTimestamp(i);

							// The adapter is added to the list before its listeners are wired, so
							// stop closes it even if a later step throws.
							final ShareableHomeMaticIPTRXCommAdapter hmipAdapter = new ShareableHomeMaticIPTRXCommAdapter(getSerialComDevice(port), vertx);
							adapterList.add(hmipAdapter);
							

							HMIPTRXInitialResponseListener<ShareableHomeMaticIPTRXCommAdapter> responseListener = new HMIPTRXInitialResponseListener<>(hmipAdapter, vertx, apIPaddress, networkKey, backboneKey,
									dutyCycleInactive, defaultFirstConnectTimestamp, this, this.accessPointExchangeEnabled);

							hmipAdapter.addResponseListener(responseListener);
							hmipAdapter.addIdentifyReceivedListener(responseListener);
							hmipAdapter.setRouteToDestinationListener(new RouteManagerBackboneSubsystemHandler(vertx));
							logger.debug("Identify application");
							// Starts identification; the attached listener handles the reply.
							hmipAdapter.getSGTIN(0);
							logger.debug("Added HMIP Adapter");
						}
						catch (CommDeviceException e)
						{
							// A CommDeviceException is not fatal: the cause is mapped to
							// no-such-port, port-in-use or a general error, a notification is
							// sent, and the loop goes on to the next index.
							AccessPointErrorType errorType = AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR;
							if (e.getCause() != null)
							{
								if (e.getCause() instanceof NoSuchPortException)
								{
									errorType = AccessPointErrorType.LOCAL_ADAPTER_NO_SUCH_PORT;
								}
								else if (e.getCause() instanceof PortInUseException)
								{
									errorType = AccessPointErrorType.LOCAL_ADAPTER_PORT_IN_USE;
								}
							}

							logger.error("Error '" + errorType.name() + "' while trying to open port '" + port + "':", e);
							
							sendErrorNotification(errorType);
						}
						catch (Exception e)
						{
							// Any other failure, such as a bad address, a key of the wrong length
							// or a date that cannot be parsed, is wrapped so that the outer catch
							// fails the deployment.
							sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
							throw new AdapterConfigurationException(type, i, e);
						}
					}
					else
					{
						// A type other than HMIP_CCU2 is also fatal.
						sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
						throw new AdapterConfigurationException(type, i);
					}
					i++;
				}
				else
				{
					stop = true;
				}
			}
		}
		catch (AdapterConfigurationException ex)
		{
			// A second error notification is published here before the deployment is failed with
			// FatalDeploymentException.
			logger.error("FATAL: could not initialize adapter", ex);
			sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
			throw new FatalDeploymentException("Fatal exception while trying to initialize local adapter", ex);
		}

		logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
	}

	// Handling incoming requests for adapter reinitialization
	private void reinitializeAdapter(String accessPointId) throws Exception
	{
		int i = 1;

		LocalMap<String, ICommunicationAdapter> commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");

		// Finds the adapter registered under this access point id in the shared local map.
		ShareableHomeMaticIPTRXCommAdapter hmipAdapter = (ShareableHomeMaticIPTRXCommAdapter) commAdapterMap.get(accessPointId);

		int index = adapterList.indexOf(hmipAdapter);
		// Turns the list position into an adapter index: position 1 gives index 2, while position
		// 0 and not found (-1) both give index 1.
		if (index > 0)
		{
			i = index + 1;
		}

		int apIPaddress = this.getAdapterAddress(i);

		byte[] networkKey;
		byte[] backboneKey;

		if (this.isUpgradedLocalServer(i))
		{
			networkKey = null;
			backboneKey = null;
		}
		else
		{
			networkKey = getNetworkKey(apIPaddress);
			backboneKey = getBackboneKey(apIPaddress);
		}

		final boolean dutyCycleInactive = ServiceProperties.getBool(ADAPTER_DUTY_CYCLE_INACTIVE, false);
		final long defaultFirstConnectTimestamp = this.getDefaultFirstConnectionTimestamp(i);

		// The earlier listeners are dropped before the new listener is attached to the same
		// adapter.
		hmipAdapter.unregisterListenerForReinitialization();

		HMIPTRXInitialResponseListener<ShareableHomeMaticIPTRXCommAdapter> responseListener = new HMIPTRXInitialResponseListener<>(hmipAdapter, vertx, apIPaddress, networkKey, backboneKey,
				dutyCycleInactive, defaultFirstConnectTimestamp, this, this.accessPointExchangeEnabled);

		hmipAdapter.addResponseListener(responseListener);
		hmipAdapter.addIdentifyReceivedListener(responseListener);

		logger.debug("Identify application");
		hmipAdapter.getSGTIN(0);
		logger.debug("Added HMIP Adapter");
	}

	private long getDefaultFirstConnectionTimestamp(int adapterIndex) throws ParseException
	{
		// Used when no timestamp is configured for this adapter.
		long defaultFirstConnectTimestamp = System.currentTimeMillis();
		String defaultFirstConnectTimestampString = ServiceProperties.get("Adapter.{0}.DefaultFirstConnectionTimestamp", adapterIndex);
		if (defaultFirstConnectTimestampString != null)
		{
			// "HH" is the 24-hour field; values count as local time.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// An unparsable value throws ParseException; in start this becomes a fatal
			// configuration error.
			Date parsedDate = dateFormat.parse(defaultFirstConnectTimestampString);
			defaultFirstConnectTimestamp = parsedDate.getTime();
		}

		return defaultFirstConnectTimestamp;
	}

	private boolean isUpgradedLocalServer(int adapterIndex) throws IOException
	{
		String addressConfigFilePath = getAddressConfigFilePath(adapterIndex);
		File addressFile = new File(addressConfigFilePath);
		Properties addressProperties = new Properties();

		// A missing file leaves the properties empty, so the result is false.
		if (addressFile.exists())
		{
			try (FileInputStream is = new FileInputStream(addressFile))
			{
				addressProperties.load(is);
			}
		}

		return addressProperties.containsKey("accesspoint.exchange.id");
	}

	public String getAddressConfigFilePath(int adapterIndex)
	{
		// Each adapter may name its own address file; if none is set, all adapters use the shared
		// default path.
		return ServiceProperties.get("Adapter.{0}.Address.File", adapterIndex, "/etc/config/hmip_address.conf");
	}

	private byte[] getNetworkKey(int apIPaddress) throws IOException, InvalidParameterLengthException
	{
		byte[] networkKey = null;
		String configuredNetworkKey = ServicePropertyHelper.get("Network.Key", "Network.Key.File", "");
		String configuredNetworkKeyBase = ServicePropertyHelper.get("Network.Key.Base", "Network.Key.File", "");
		// A full 16-byte key takes precedence over a base; if neither is set the result is null.
		if (configuredNetworkKey != null && !configuredNetworkKey.isEmpty())
		{
			networkKey = ByteArrayUtils.getBytes(configuredNetworkKey);
			ByteArrayUtils.validateParameterLength(networkKey, 16, "Adapter network key");
		}
		else if (configuredNetworkKeyBase != null && !configuredNetworkKeyBase.isEmpty())
		{
			byte[] baseKey = ByteArrayUtils.getBytes(configuredNetworkKeyBase);
			ByteArrayUtils.validateParameterLength(baseKey, 13, "Adapter network key base");
			// Bytes 0–12 come from the 13-byte base, and bytes 13–15 hold the adapter address as 3
			// bytes, so each adapter gets its own key.
			networkKey = new byte[16];
			System.arraycopy(baseKey, 0, networkKey, 0, baseKey.length);
			System.arraycopy(ByteArrayUtils.getBytes(apIPaddress, 3), 0, networkKey, 13, 3);
		}

		return networkKey;
	}

	private byte[] getBackboneKey(int apIPaddress) throws IOException, InvalidParameterLengthException
	{
		// Follows the same rules as getNetworkKey: a 16-byte full key first, otherwise a 13-byte
		// base plus the 3 address bytes, otherwise null.
		byte[] backboneKey = null;
		String configuredBackboneKey = ServicePropertyHelper.get("Backbone.Key", "Network.Key.File", "");
		String configuredBackboneKeyBase = ServicePropertyHelper.get("Backbone.Key.Base", "Network.Key.File", "");
		if (configuredBackboneKey != null && !configuredBackboneKey.isEmpty())
		{
			backboneKey = ByteArrayUtils.getBytes(configuredBackboneKey);
			ByteArrayUtils.validateParameterLength(backboneKey, 16, "Adapter backbone key");
		}
		else if (configuredBackboneKeyBase != null && !configuredBackboneKeyBase.isEmpty())
		{
			byte[] baseKey = ByteArrayUtils.getBytes(configuredBackboneKeyBase);
			ByteArrayUtils.validateParameterLength(baseKey, 13, "Adapter backbone key base");
			backboneKey = new byte[16];
			System.arraycopy(baseKey, 0, backboneKey, 0, baseKey.length);
			System.arraycopy(ByteArrayUtils.getBytes(apIPaddress, 3), 0, backboneKey, 13, 3);
		}

		return backboneKey;
	}

	private int getAdapterAddress(int adapterIndex) throws Exception
	{
		// The address is taken from the Adapter.N.Address property first, then from the same key
		// in the address file, and only if both are empty is a random one generated.
		String configAddress = ServiceProperties.get("Adapter.{0}.Address", adapterIndex);
		boolean allowDeprecatedAddress = ServiceProperties.getBool("Adapter.Deprecated.Address", false);
		int apIPaddress;

		if (configAddress != null && !configAddress.isEmpty())
		{
			byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
			apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);
		}
		else
		{
			String addressConfigFilePath = getAddressConfigFilePath(adapterIndex);
			File addressFile = new File(addressConfigFilePath);
			Properties addressProperties = new Properties();

			if (addressFile.exists())
			{
				try (FileInputStream is = new FileInputStream(addressFile))
				{

					addressProperties.load(is);
				}
			}

			configAddress = addressProperties.getProperty(MessageFormat.format("Adapter.{0}.Address", adapterIndex));
			if (configAddress != null && !configAddress.isEmpty())
			{
				byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
				apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);
			}
			else
			{
				// Generate a random address in the range 0xB00000 - 0xBFFFFF and persist it
				boolean addressIsValid = false;
				SecureRandom random = new SecureRandom();
				// ORing 0xB00000 with a 20-bit random value keeps the result between 0xB00000 and
				// 0xBFFFFF; for example, 0x12345 gives 0xB12345, which is inside the range the
				// loop checks.
				apIPaddress = 0xB00000 | (random.nextInt() & 0xFFFFF);
				while (!addressIsValid)
				{
					addressIsValid = true;
					if (apIPaddress >= 0xC00000 || apIPaddress < 0x200000)
					{
						apIPaddress = 0xB00000 | (random.nextInt() & 0xFFFFF);
						addressIsValid = false;
					}
				}

				try
				{
					// Stored as six hex digits, for example B12345, in the same property key that
					// is read back above.
					addressProperties.put(MessageFormat.format("Adapter.{0}.Address", adapterIndex), String.format("%06X", apIPaddress));
					addressFile.getParentFile().mkdirs();
					try (FileOutputStream os = new FileOutputStream(addressFile))
					{
						addressProperties.store(os, "Create random address");
					}
					logger.info(String.format("SYSTEM: New random address (0x%6X) was written to %s", apIPaddress, addressFile.getAbsolutePath()));
				}
				catch (FileNotFoundException e)
				{
					// Only FileNotFoundException is caught: the new address is still used for this
					// run but is not saved. Other IO errors propagate.
					logger.warn(String.format("SYSTEM: New random address (0x%6X) could not be written to %s", apIPaddress, addressFile.getAbsolutePath()), e);
				}
			}
		}

		// Addresses from 0x100 to 0x1FFFFF are accepted with a warning only when
		// Adapter.Deprecated.Address is true; for example, 0x150000 without that flag falls
		// through to the range check and throws.
		if (apIPaddress < 0x200000 && apIPaddress >= 0x100 && allowDeprecatedAddress)
		{
			logger.warn("SYSTEM: deprecated adapter address, new address should always be between 0x200000 and 0xBFFFFF");
		}
		else if (apIPaddress >= 0xC00000 || apIPaddress < 0x200000)
		{
			logger.error("SYSTEM: invalid adapter address, address must be between 0x200000 and 0xBFFFFF");
			throw new Exception("Invalid adapter address: " + apIPaddress);
		}
		
		return apIPaddress;
	}

	private void sendErrorNotification(AccessPointErrorType errorType)
	{
		// Has no access point id and -1 in its fourth argument, because the failure is not tied to
		// one identified access point.
		final AccessPointNotificationDTO notification = new AccessPointErrorNotificationDTO(null, errorType.name(), CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_ERROR);

		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	public ICommDevice getSerialComDevice(String port) throws Exception
	{
		// Any failure to open the port goes to the catch blocks in start.
		return new SerialCommDevice(port);
	}

	@Override
	@EnsuresCondition("connector.open")
	public void update(Observable o, Object arg)
	{
		// arg is cast to a String and used as the access point id; any other type throws
		// ClassCastException.
		final AccessPointNotificationDTO notification = new AccessPointNotificationDTO((String) arg, CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_CONNECTED);

		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

		logger.info("HMIPTRXInitialResponseListener said that Adapter was initialized");
		// Fulfils connector.open on every update call, and so once for each adapter that reports
		// in.
		Condition.fulfilled(this);
	}
	
	@Override
	public void stop() throws Exception
	{			
		logger.info("HMIPTRXInitialResponseListener stop rxtx adapter");
 
		for (ShareableHomeMaticIPTRXCommAdapter adapter : adapterList)
		{
			// Each close is attempted on its own, so one failure does not leave the remaining
			// adapters open.
			try 
			{
				adapter.close();
			}
			catch (Exception e)
			{
				logger.error("Unable to close rxtx adapter");
			}
		}

		super.stop();
	}
}
