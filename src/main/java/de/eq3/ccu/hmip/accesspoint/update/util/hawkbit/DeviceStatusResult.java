/*
 * Carries one finished outcome of a device status; getFinished returns null until setFinished
 * assigns a value.
 */
package de.eq3.ccu.hmip.accesspoint.update.util.hawkbit;

public class DeviceStatusResult {

    private DeviceStatusResultFinished finished;


    public DeviceStatusResultFinished getFinished() {
        return finished;
    }


    public void setFinished(DeviceStatusResultFinished finished) {
        this.finished = finished;
    }
}
