package de.eq3.ccu.hmip.accesspoint.update.util;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FirmwareVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * This class serves to read the HMIP access point firmware pack (zip file)
 */
public class AccessPointFirmwarePackZipReader {

    /**
     * The logger
     */
    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointFirmwarePackZipReader.class);

    /**
     * The file extension of a HAP firmware pack is zip
     */
    private static final String HAP_FIRMWARE_PACK_FILE_EXTENSION = "zip";


    /**
     * Private constructor: the class only offers static methods and is never instantiated.
     */
    private AccessPointFirmwarePackZipReader() {
    }


    /**
     * This method returns whether or not the passed file has the matching Type
     * of the AccessPointFirmwarePackReader
     *
     * @param file
     * @return
     */
    public static boolean isMatchingFileType(File file) {
        // Only the name suffix is checked, without a dot, so a name like "myzip" also matches;
        // checkUpdateZip later requires the real "zip" extension.
        return file.getName().endsWith(HAP_FIRMWARE_PACK_FILE_EXTENSION);
    }


    /**
     * Reads the HAP firmware pack from the path of the passed zip file.
     *
     * @param hapFirmwarePackZipFilePath
     *         The file path to the HAP firmware pack zip file
     * @return the HAP firmware pack which was in the HAP firmware pack zip file
     * @throws IOException
     *         The HAP firmware pack zip file does not exist or is no file, an error occurred while reading the zip
     *         file or the firmware pack is incomplete
     */
    public static AccessPointFirmwarePackDto readHapFirmwarePackZip(final String hapFirmwarePackZipFilePath)
            throws IOException {
        File hapFirmwarePackZip = new File(hapFirmwarePackZipFilePath);
        checkUpdateZip(hapFirmwarePackZip);
        ZipEntry entry;
        AccessPointFirmwarePackDto hapFirmwarePack = new AccessPointFirmwarePackDto();
        try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(hapFirmwarePackZip.toPath()))) {
            entry = zipInputStream.getNextEntry();
            while (entry != null) {
                // ZipEntry.getSize() returns -1 when the size is not known in advance; such an
                // entry is read to its end.
                if (entry.getSize() > Integer.MAX_VALUE) {
                    logger.warn("Cannot read file {} because it is too large", entry.getName());
                    entry = zipInputStream.getNextEntry();
                    continue;
                }
                String fileNameOfCurrentEntry = entry.getName();
                // Directory entries and unnamed entries are skipped. Matching is by suffix, so
                // entries in any subfolder are accepted.
                if (fileNameOfCurrentEntry != null && !fileNameOfCurrentEntry.isEmpty()) {
                    // Order matters only where one suffix could end another; the bootloader names
                    // share no suffix with "application_update.eq3", so each entry sets at most
                    // one field. If the same name appears twice, the later entry wins.
                    if (fileNameOfCurrentEntry.endsWith("application_update.eq3")) {
                        hapFirmwarePack.setApplicationUpdateData(
                                readContentOfCurrentZipEntry(zipInputStream, (int) entry.getSize()));
                    } else if (fileNameOfCurrentEntry
                            .endsWith("local_bootloader_update.eq3")) {
                        hapFirmwarePack.setLocalBootloaderUpdateData(
                                readContentOfCurrentZipEntry(zipInputStream, (int) entry.getSize()));
                    } else if (fileNameOfCurrentEntry
                            .endsWith("web_bootloader_update.eq3")) {
                        hapFirmwarePack.setWebBootloaderUpdateData(
                                readContentOfCurrentZipEntry(zipInputStream, (int) entry.getSize()));
                    } else if (fileNameOfCurrentEntry.endsWith(
                            "coprocessor.eq3")) {
                        hapFirmwarePack
                                .setCoprocessorUpdateData(
                                        readContentOfCurrentZipEntry(zipInputStream,
                                                (int) entry.getSize()));
                    } else if (fileNameOfCurrentEntry.endsWith("available_versions.txt")) {
                        // Decoded with the platform default charset, so non-ASCII content can read
                        // differently on other hosts.
                        String overView = new String(
                                readContentOfCurrentZipEntry(zipInputStream, (int) entry.getSize()));
                        hapFirmwarePack.setOverview(overView);
                        hapFirmwarePack.setAvailableApplicationVersion(parseAvailableApplicationVersion(overView));
                    }
                }

                entry = zipInputStream.getNextEntry();
            }
        }

        // Unlike the hawkBit reader, this layout must supply every part that isComplete()
        // requires, otherwise reading fails even though the zip itself was valid.
        if (!hapFirmwarePack.isComplete()) {
            throw new IOException(
                    String.format("the HAP firmware pack could not read completely from the zip file %s",
                            hapFirmwarePackZipFilePath));
        }
        return hapFirmwarePack;
    }


    /**
     * Reads the HAP firmware pack (hawkBit layout) from the path of the passed zip file.
     *
     * @param hapFirmwarePackZipFilePath
     *         The file path to the HAP firmware pack zip file
     * @return the HAP firmware pack which was in the HAP firmware pack zip file
     * @throws IOException
     *         The HAP firmware pack zip file does not exist or is no file or an error occurred while reading the zip
     *         file
     */
    public static AccessPointFirmwarePackDto readHapFirmwarePackZipHawkbit(final String hapFirmwarePackZipFilePath)
            throws IOException {
        logger.debug("readHapFirmwarePackZipHawkbit {}", hapFirmwarePackZipFilePath);
        File hapFirmwarePackZip = new File(hapFirmwarePackZipFilePath);
        checkUpdateZip(hapFirmwarePackZip);
        ZipEntry entry;
        AccessPointFirmwarePackDto hapFirmwarePack = new AccessPointFirmwarePackDto();
        try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(hapFirmwarePackZip.toPath()))) {
            entry = zipInputStream.getNextEntry();
            while (entry != null) {
                if (entry.getSize() > Integer.MAX_VALUE) {
                    logger.warn("Cannot read file {} because it is too large", entry.getName());
                    entry = zipInputStream.getNextEntry();
                    continue;
                }
                String fileNameOfCurrentEntry = entry.getName();
                if (fileNameOfCurrentEntry != null && !fileNameOfCurrentEntry.isEmpty()) {
                    // "app.eq3" and "complete.eq3" both fill the application data, so whichever
                    // entry comes later in the zip overwrites the earlier one.
                    if (fileNameOfCurrentEntry.endsWith("app.eq3")) {
                        hapFirmwarePack.setApplicationUpdateData(
                                readContentOfCurrentZipEntry(zipInputStream, (int) entry.getSize()));
                    } else if (fileNameOfCurrentEntry.endsWith("complete.eq3")) {
                        hapFirmwarePack.setApplicationUpdateData(
                                readContentOfCurrentZipEntry(zipInputStream, (int) entry.getSize()));
                    } else if (fileNameOfCurrentEntry.endsWith("available_versions.txt")) {
                        String overView = new String(
                                readContentOfCurrentZipEntry(zipInputStream, (int) entry.getSize()));
                        hapFirmwarePack.setOverview(overView);
                        hapFirmwarePack.setAvailableApplicationVersion(parseAvailableApplicationVersion(overView));
                    }
                }

                entry = zipInputStream.getNextEntry();
            }
        }

        // No completeness check here; the result may lack parts and callers must handle that.
        return hapFirmwarePack;
    }


    /**
     * Expects CRLF-separated "key=value" lines and returns the value of the first "application"
     * key, for example "application=2.1.0" gives version 2.1.0. Returns null if no such line
     * exists. With LF-only line endings the whole text is one element, so the lookup only succeeds
     * if "application" is the first key.
     */
    private static FirmwareVersion parseAvailableApplicationVersion(String overView) {
        String[] versions = overView.split("\r\n");

        for (int i = 0; i < versions.length; i++) {
            if (versions[i].contains("=")) {
                // Splits at the first '='; anything after it, including further '=' signs, becomes
                // the version.
                String identifier = versions[i].substring(0, versions[i].indexOf("="));
                String version = versions[i].substring(versions[i].indexOf("=") + 1);

                if ("application".equals(identifier)) {
                    return new FirmwareVersion(version);
                }
            }
        }

        return null;
    }


    /**
     * Checks whether the zip of the update does exist, is a file and has the zip extension
     *
     * @param updateZip
     *         The HAP update zip
     * @throws IOException
     *         Thrown when the zip does not exist, it is no file or it has the wrong extension
     */
    private static void checkUpdateZip(File updateZip) throws IOException {
        // Both checks are needed because exists() is also true for directories.
        if (!updateZip.exists() || !updateZip.isFile()) {
            throw new FileNotFoundException(
                    String.format("HAP update file does not exist or is no file(file path = %s)",
                            updateZip.getAbsolutePath()));
        }

        // The comparison is case sensitive, so "ZIP" is rejected here even though
        // isMatchingFileType would treat "...zip" as a match.
        String fileExtension = FilenameUtils.getExtension(updateZip.getAbsolutePath());
        if (!fileExtension.equals(HAP_FIRMWARE_PACK_FILE_EXTENSION)) {
            throw new IOException(
                    String.format("HAP update file is no %s file (file extension = %s)",
                            HAP_FIRMWARE_PACK_FILE_EXTENSION, fileExtension));
        }
    }


    /**
     * Reads the current content of the zip entry with the passed inputStream
     *
     * @param zipInputStream
     *         The zip input stream
     * @return the content of the zip as byte array.
     */
    private static byte[] readContentOfCurrentZipEntry(ZipInputStream zipInputStream, int size) throws IOException {
        final int BUFFER_SIZE = 4096;
        // An entry whose header gives no size (-1) is read to its end. Otherwise the buffer is sized
        // from the entry header, and content longer than that makes put() throw BufferOverflowException.
        if (size < 0) {
            return zipInputStream.readAllBytes();
        }
        ByteBuffer bb = ByteBuffer.allocate(size);
        int amount;
        byte[] buffer = new byte[BUFFER_SIZE];
        // read() returns -1 at the end of the current entry, not at the end of the whole archive,
        // so only this entry is consumed.
        while ((amount = zipInputStream.read(buffer)) != -1) {
            for (int i = 0; i < amount; ++i) {
                bb.put(buffer[i]);
            }
        }
        // Returns only the bytes actually written, so a shorter entry yields a shorter array.
        return ByteArrayUtils.getUsedData(bb);
    }
}
