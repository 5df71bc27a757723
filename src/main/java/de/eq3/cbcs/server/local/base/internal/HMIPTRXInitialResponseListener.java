/*
 * Runs a two-step handshake with one radio module. onIdentifyReceived stores the id and the device
 * type key and has the module configured, sometimes only after an asynchronous key lookup on the
 * persistence event bus. onResponse later reads those two fields to build the access point, so the
 * identify answer must arrive before the configuration answer. The access point and the adapter
 * end up in local maps of the Vert.x instance, and the observer learns of the access point only
 * after the persistence request has completed.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointAllKeysExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Observable;
import java.util.Observer;

/**
 * Brings a radio module up: on its identify answer it sends the module its address, keys and duty cycle flag; on
 * the module's confirmation it creates or updates the access point, has it persisted, registers the adapter under
 * the access point id and then notifies its observer with that id.
 */
public class HMIPTRXInitialResponseListener<T extends ShareableHomeMaticIPTRXCommAdapter> extends Observable
		implements IIdentifyReceivedListener, IResponseListener
{
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPTRXInitialResponseListener.class);

	private final T adapter;
	private final Vertx vertx;
	private final int address;
	/**
	 * Either key may be null; then, with access point exchange enabled, the stored encrypted key
	 * takes its place.
	 */
	private final byte[] networkKey;
	private final byte[] backboneKey;
	private final boolean dutyCycleInactive;
	/**
	 * Used only when the access point is not yet in the shared map.
	 */
	private final long defaultFirstConnectTimestamp;
	private final boolean accessPointExchangeEnabled;

	/**
	 * Set by onIdentifyReceived and read by onResponse and by the log messages.
	 */
	private String accessPointId;
	private DeviceTypeMapKey deviceTypeKey;

	public HMIPTRXInitialResponseListener(T adapter, Vertx vertx, int address, byte[] networkKey, byte[] backboneKey,
			boolean dutyCycleInactive, long defaultFirstConnectTimestamp, Observer observer, boolean accessPointExchangeEnabled)
	{
		this.adapter = adapter;
		this.vertx = vertx;
		this.address = address;
		this.networkKey = networkKey;
		this.backboneKey = backboneKey;
		this.dutyCycleInactive = dutyCycleInactive;
		this.defaultFirstConnectTimestamp = defaultFirstConnectTimestamp;
		this.accessPointExchangeEnabled = accessPointExchangeEnabled;
		addObserver(observer);
	}

	@Override
	public void onIdentifyReceived(int requestId, String sgtin, int manufacturerCode, int deviceType)
	{
		this.accessPointId = sgtin;
		this.deviceTypeKey = new DeviceTypeMapKey(manufacturerCode, deviceType);
		logger.info("AP {}: radio module identified (device type {})", sgtin, deviceTypeKey);

		// Example: network key given, backbone key null, exchange on. The stored keys are loaded,
		// the given network key is kept and the stored backbone key is used. With exchange off,
		// null keys go to the adapter unchanged.
		if ((networkKey == null || backboneKey == null) && accessPointExchangeEnabled)
		{
			// The keys of an exchanged access point are the encrypted ones stored for it.
			vertx.eventBus().<JsonObject>request("persistence.hmip",
					new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA, sgtin).toJson())
					.onSuccess(reply ->
					{
						// The reply body has the all-keys JSON shape; a key absent from it becomes
						// null.
						AccessPointAllKeysExchangeDTO keys = new AccessPointAllKeysExchangeDTO();
						keys.init(reply.body());
						configure(networkKey != null ? networkKey : keys.getEncryptedNetworkKey(),
								backboneKey != null ? backboneKey : keys.getEncryptedBackboneKey());
					})
					.onFailure(cause -> logger.error("AP {}: the stored keys could not be loaded", sgtin, cause));
		}
		else
		{
			configure(networkKey, backboneKey);
		}
	}

	/**
	 * A failure here is only logged and not rethrown, so callers of the callbacks see no
	 * exception.
	 */
	private void configure(byte[] moduleNetworkKey, byte[] moduleBackboneKey)
	{
		try
		{
			adapter.configure(address, moduleNetworkKey, moduleBackboneKey, dutyCycleInactive);
		}
		catch (CommDeviceException e)
		{
			logger.error("AP {}: the radio module could not be configured", accessPointId, e);
		}
	}

	@Override
	public void onResponse(boolean accepted)
	{
		// A refusal ends the handshake: no access point is made and the observer is not notified.
		if (!accepted)
		{
			logger.error("AP {}: the radio module refused its configuration", accessPointId);
			return;
		}

		ShareableDeviceTypeList deviceTypeList = vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
				.get(deviceTypeKey);
		// The module reports no firmware version, so its newest known type is taken.
		DeviceType deviceType = deviceTypeList == null ? null : deviceTypeList.getDeviceTypeByVersion(Integer.MAX_VALUE);
		// Six uppercase hex digits, zero padded: address 0x1A2B gives "001A2B".
		String addressString = String.format("%06X", address);

		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
		// An existing entry keeps its object; only its address and device type are set, and the
		// default timestamp goes unused.
		if (accessPoint == null)
		{
			accessPoint = new ShareableHMIPAccessPoint(accessPointId, addressString, deviceType, defaultFirstConnectTimestamp);
			accessPoints.put(accessPointId, accessPoint);
		}
		else
		{
			accessPoint.setAddress(addressString);
			accessPoint.setDeviceType(deviceType);
		}

		// andThen runs whether the request succeeds or fails, so in both cases the adapter is
		// registered under the id and the observer is notified.
		vertx.eventBus().request("persistence.hmip",
				new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, accessPointId).toJson())
				.andThen(event ->
				{
					vertx.sharedData().<String, ICommunicationAdapter>getLocalMap("localserver.hmip.trx.comm.adapter").put(accessPointId, adapter);
					// Observable notifies nobody unless setChanged was called first.
					setChanged();
					notifyObservers(accessPointId);
				});
	}
}
