/*
 * Execution states of a device status, each bound by Jackson to the lowercase JSON string in its
 * JsonProperty annotation; DOWNLOADED and DOWNLOAD are distinct values.
 */
package de.eq3.ccu.hmip.accesspoint.update.util.hawkbit;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DeviceStatusExecution {

    @JsonProperty("closed")
    CLOSED,
    @JsonProperty("proceeding")
    PROCEEDING,
    @JsonProperty("canceled")
    CANCELED,
    @JsonProperty("scheduled")
    SCHEDULED,
    @JsonProperty("rejected")
    REJECTED,
    @JsonProperty("resumed")
    RESUMED,
    @JsonProperty("downloaded")
    DOWNLOADED,
    @JsonProperty("download")
    DOWNLOAD
}
