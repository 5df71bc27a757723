package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification about an access point. The access point id is null and the access point address -1 where the
 * sender does not know them.
 */
public class AccessPointNotificationDTO
{
	private final String accessPointId;
	private final String callerId;
	private final int accessPointAddress;
	private final BackendNotificationType notificationType;

	public AccessPointNotificationDTO(String accessPointId, String callerId, int accessPointAddress, BackendNotificationType notificationType)
	{
		this.accessPointId = accessPointId;
		this.callerId = callerId;
		this.accessPointAddress = accessPointAddress;
		this.notificationType = notificationType;
	}

	public JsonObject toJson()
	{
		// Built on the type's object, so "notification.type" is always present; a null id is
		// stored as a JSON null.
		return notificationType.toJson()
				.put("accesspoint.id", accessPointId)
				.put("caller.id", callerId)
				.put("accesspoint.address", accessPointAddress);
	}
}
