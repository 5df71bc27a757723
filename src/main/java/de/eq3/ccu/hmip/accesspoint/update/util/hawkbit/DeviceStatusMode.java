/*
 * Modes merge, replace and remove, bound by Jackson to these lowercase JSON strings.
 */
package de.eq3.ccu.hmip.accesspoint.update.util.hawkbit;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DeviceStatusMode {

    @JsonProperty("merge")
    MERGE,
    @JsonProperty("replace")
    REPLACE,
    @JsonProperty("remove")
    REMOVE
}
