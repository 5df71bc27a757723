package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification about an access point that adds the name of the error.
 */
public class AccessPointErrorNotificationDTO extends AccessPointNotificationDTO
{
	private final String errorType;

	public AccessPointErrorNotificationDTO(String accessPointId, String errorType, String callerId, int accessPointAddress, BackendNotificationType notificationType)
	{
		super(accessPointId, callerId, accessPointAddress, notificationType);
		this.errorType = errorType;
	}

	@Override
	public JsonObject toJson()
	{
		// A null error type is stored as a JSON null.
		return super.toJson().put("error.type", errorType);
	}
}
