/*
 * Finished outcomes success, failure and none, bound by Jackson to these lowercase JSON strings.
 */
package de.eq3.ccu.hmip.accesspoint.update.util.hawkbit;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DeviceStatusResultFinished {

    @JsonProperty("success")
    SUCCESS,
    @JsonProperty("failure")
    FAILURE,
    @JsonProperty("none")
    NONE
}
