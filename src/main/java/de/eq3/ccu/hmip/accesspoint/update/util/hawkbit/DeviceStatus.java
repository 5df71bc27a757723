package de.eq3.ccu.hmip.accesspoint.update.util.hawkbit;

import java.util.List;

/**
 * The status of a hawkBit feedback: its execution, its result and the details the device sends.
 */
public class DeviceStatus {

    private DeviceStatusExecution execution;
    private DeviceStatusResult result;
    private List<String> details;


    public DeviceStatusExecution getExecution() {
        return execution;
    }


    public void setExecution(DeviceStatusExecution execution) {
        this.execution = execution;
    }


    public DeviceStatusResult getResult() {
        return result;
    }


    public void setResult(DeviceStatusResult result) {
        this.result = result;
    }


    /**
     * Returns the stored list itself, not a copy; null until set.
     */
    public List<String> getDetails() {
        return details;
    }


    public void setDetails(List<String> details) {
        this.details = details;
    }
}
