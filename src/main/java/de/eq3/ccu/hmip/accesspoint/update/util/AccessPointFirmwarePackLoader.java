/*
 * Scans the configured firmware directory and fills the Vert.x local map of firmware packs keyed
 * by device type number. Each accepted file is matched to a device type by file-name prefix, read
 * as a plain pack or else in the hawkBit layout, and stored when it has application data and a
 * version. Read failures are logged and only that file is skipped.
 */
package de.eq3.ccu.hmip.accesspoint.update.util;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills the shared map of access point firmware packs from the firmware directory at start.
 */
public class AccessPointFirmwarePackLoader {

    /**
     * Key of the setting that names the directory; when the setting is absent nothing is loaded.
     */
    public static final String ACCESSPOINT_FIRMWARE_DIRECTORY = "AccessPoint.Firmware.Directory";

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointFirmwarePackLoader.class);

    /**
     * The type names, longest first, so that "HMIP-HAP2-A" is not taken for "HMIP-HAP".
     */
    private static final Map<String, DeviceTypeMapKey> MAPKEYS_BY_TYPE_NAME = new LinkedHashMap<>();

    static {
        // Only a LinkedHashMap keeps this insertion order, which is the match order below; a name
        // that begins with another name here must be put before it.
        MAPKEYS_BY_TYPE_NAME.put(AccessPointUpdateConstants.TYPE_HMIP_HAP_JS1, AccessPointUpdateConstants.MAPKEY_HAP_JS1);
        MAPKEYS_BY_TYPE_NAME.put(AccessPointUpdateConstants.TYPE_HMIP_HAP2_A, AccessPointUpdateConstants.MAPKEY_HAP2_A);
        MAPKEYS_BY_TYPE_NAME.put(AccessPointUpdateConstants.TYPE_HMIPW_DRAP, AccessPointUpdateConstants.MAPKEY_DRAP);
        MAPKEYS_BY_TYPE_NAME.put(AccessPointUpdateConstants.TYPE_HMIP_HAP2, AccessPointUpdateConstants.MAPKEY_HAP2);
        MAPKEYS_BY_TYPE_NAME.put(AccessPointUpdateConstants.TYPE_HMIP_HAP, AccessPointUpdateConstants.MAPKEY_HAP);
    }

    private AccessPointFirmwarePackLoader() {
    }

    /**
     * Reads every firmware pack of the directory named by the setting AccessPoint.Firmware.Directory into the
     * shared map, under the device type that the file name begins with.
     */
    public static void loadFirmwarePacks(Vertx vertx) {
        LocalMap<Integer, AccessPointFirmwarePackDto> firmwarePackMap = vertx.sharedData()
                .getLocalMap(AccessPointUpdateConstants.ACCESSPOINT_FIRMWARE_PACK_DATA_BY_DEVICETYPE_MAP);
        String directory = ServiceProperties.get(ACCESSPOINT_FIRMWARE_DIRECTORY, null);
        // listFiles gives null for a path that is not a readable directory, so a missing setting
        // and a bad path both end in the log below.
        File[] files = directory == null ? null : new File(directory).listFiles();
        if (files == null) {
            logger.info("No access point firmware directory to read ({})", directory);
            return;
        }
        for (File file : files) {
            if (!AccessPointFirmwarePackZipReader.isMatchingFileType(file)) {
                continue;
            }
            for (Map.Entry<String, DeviceTypeMapKey> type : MAPKEYS_BY_TYPE_NAME.entrySet()) {
                if (file.getName().startsWith(type.getKey())) {
                    try {
                        AccessPointFirmwarePackDto pack = readFirmwarePack(file.getPath());
                        if (pack.getApplicationUpdateData() == null || pack.getAvailableApplicationVersion() == null) {
                            logger.warn("Firmware pack {} has no application data or version and is skipped", file.getName());
                        } else {
                            // Keyed by device type number alone, without the manufacturer code; a
                            // later file for the same type replaces the earlier pack, and
                            // listFiles returns files in no set order.
                            firmwarePackMap.put(type.getValue().getDeviceType(), pack);
                            logger.info("Firmware pack {} loaded for {}", file.getName(), type.getKey());
                        }
                    } catch (IOException | RuntimeException e) {
                        logger.warn("Firmware pack {} could not be read", file.getName(), e);
                    }
                    // Stops at the first matching name, so each file is read at most once.
                    break;
                }
            }
        }
    }

    private static AccessPointFirmwarePackDto readFirmwarePack(String path) throws IOException {
        try {
            // Any IOException of the plain reader leads to a second try as a hawkBit pack; if that
            // fails too, the caller sees the hawkBit reader's exception.
            return AccessPointFirmwarePackZipReader.readHapFirmwarePackZip(path);
        } catch (IOException e) {
            return AccessPointFirmwarePackZipReader.readHapFirmwarePackZipHawkbit(path);
        }
    }
}
