package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.backbone.lanrouting.util.NetworkIPAddresses;
import de.eq3.cbcs.lib.backbone.lanrouting.util.NetworkInfo;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.hmip.accesspoint.update.AccessPointHawkbitServerWorker;

import io.vertx.core.Vertx;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Points the update server of an access point at the hawkBit server of this program.
 */
public class AccessPointConfigurationUtil {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointConfigurationUtil.class);

	private static final String UPDATE_SERVER_URL = "UPDATE_SERVER_URL";

	private AccessPointConfigurationUtil() {
	}

	/**
	 * For a hawkBit device whose UPDATE_SERVER_URL is not this program's hawkBit server, saves that
	 * server's URL as pending maintenance configuration of the device; otherwise nothing changes.
	 */
	public static void updateConfigurationSpecificAPConfigurationIfNeeded(Vertx vertx, String accessPointId, String deviceId,
			Map<String, Object> maintenanceConfiguration, boolean hawkBitUpdate) {
		if (!hawkBitUpdate) {
			return;
		}
		String hostAddress;
		try {
			hostAddress = getFirstNonLoopbackAddress();
		} catch (IOException e) {
			logger.error("AP {}: the network addresses could not be read", accessPointId, e);
			return;
		}
		// Null means every listed address is a loopback one, for example a host that only has
		// 127.0.0.1.
		if (hostAddress == null) {
			logger.warn("AP {}: no network address for the update server URL of device {}", accessPointId, deviceId);
			return;
		}
		// same default as AccessPointHawkbitServerWorker
		String updateServerUrl = "http://" + hostAddress + ":"
				+ ServiceProperties.getInt(AccessPointHawkbitServerWorker.ACCESSPOINT_HAWKBIT_PORT, 9294);
		if (updateServerUrl.equals(maintenanceConfiguration.get(UPDATE_SERVER_URL))) {
			return;
		}
		Map<String, Object> values = new HashMap<>();
		values.put(UPDATE_SERVER_URL, updateServerUrl);
		// Only UPDATE_SERVER_URL is in the values, so no other pending value of the channel is
		// touched.
		vertx.eventBus().request("persistence.hmip", new PersistenceDeviceChannelValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION, deviceId, 0, values).toJson())
				.onFailure(e -> logger.error("AP {}: the update server URL of device {} could not be saved", accessPointId, deviceId, e));
	}

	private static String getFirstNonLoopbackAddress() throws IOException {
		for (NetworkInfo networkInfo : NetworkIPAddresses.getNetworkInformation(false)) {
			// For an IP literal, getByName parses the text without a name lookup. An unparsable
			// value throws UnknownHostException, which goes to the caller.
			if (!InetAddress.getByName(networkInfo.getIP()).isLoopbackAddress()) {
				return networkInfo.getIP();
			}
		}
		return null;
	}
}
