package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * The kind of a notification published on "backend.notification.hmip".
 */
public enum BackendNotificationType
{
	ACCESS_POINT_CONNECTED,
	ACCESS_POINT_ERROR;

	/**
	 * @return a JSON object that holds the type under "notification.type"
	 */
	public JsonObject toJson()
	{
		// The constant's name is the JSON value, so renaming a constant changes what is published.
		return new JsonObject().put("notification.type", name());
	}
}
