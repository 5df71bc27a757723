/*
 * Mutable holder of one access point firmware pack: update images for the application, two
 * bootloaders and the coprocessor, an overview text and the application version.
 * AccessPointFirmwarePackLoader stores it in a Vert.x local map, and because it is Shareable the
 * map hands out this same object, so a setter called later changes what every reader sees.
 */
package de.eq3.ccu.hmip.accesspoint.update.util;

import de.eq3.cbcs.util.core.FirmwareVersion;

import io.vertx.core.shareddata.Shareable;

/**
 * The content of a HMIP access point firmware pack.
 */
public class AccessPointFirmwarePackDto implements Shareable {

    /**
     * Setters and getters pass the arrays by reference, so changing an array given to or taken
     * from the pack changes the pack.
     */
    private byte[] applicationUpdateData;
    private byte[] localBootloaderUpdateData;
    private byte[] webBootloaderUpdateData;
    private byte[] coprocessorUpdateData;
    private String overview;
    private FirmwareVersion availableApplicationVersion;

    public byte[] getApplicationUpdateData() {
        return applicationUpdateData;
    }

    public void setApplicationUpdateData(byte[] applicationUpdateData) {
        this.applicationUpdateData = applicationUpdateData;
    }

    public void setLocalBootloaderUpdateData(byte[] localBootloaderUpdateData) {
        this.localBootloaderUpdateData = localBootloaderUpdateData;
    }

    public void setWebBootloaderUpdateData(byte[] webBootloaderUpdateData) {
        this.webBootloaderUpdateData = webBootloaderUpdateData;
    }

    public void setCoprocessorUpdateData(byte[] coprocessorUpdateData) {
        this.coprocessorUpdateData = coprocessorUpdateData;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public FirmwareVersion getAvailableApplicationVersion() {
        return availableApplicationVersion;
    }

    public void setAvailableApplicationVersion(FirmwareVersion availableApplicationVersion) {
        this.availableApplicationVersion = availableApplicationVersion;
    }

    /**
     * @return true when the application, both bootloaders, the coprocessor data and the available application
     * version are there
     */
    public boolean isComplete() {
        // The loader demands only application data and version before storing a pack, so a pack
        // found in the map may still answer false here.
        return applicationUpdateData != null && localBootloaderUpdateData != null && webBootloaderUpdateData != null
                && coprocessorUpdateData != null && availableApplicationVersion != null;
    }
}
