/*
 * Builds small zip files in the layouts the firmware pack readers expect, for the update tests.
 */
package de.eq3.ccu.hmip.accesspoint.update;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes firmware pack zips for the tests.
 */
public class FirmwarePackFiles {

    /**
     * Version file content with CRLF line ends; the application version 2.1.0 is what the tests
     * expect the readers to report.
     */
    public static final String VERSIONS = "bootloader=1.0.0\r\napplication=2.1.0\r\n";

    /**
     * @param entries pairs of entry name and content
     */
    public static Path writeZip(Path file, String... entries) throws IOException {
        // Closing the zip stream writes the central directory; out closes after it, because
        // resources close in reverse order.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            // entries alternate name and content, so an odd count throws
            // ArrayIndexOutOfBoundsException; for example ("a.txt", "x") gives one entry a.txt
            // holding one byte.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] content = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                // Stored entries carry their size in the header.
                ZipEntry entry = new ZipEntry(entries[i]);
                CRC32 crc = new CRC32();
                crc.update(content);
                // ZipOutputStream rejects a STORED entry whose size and CRC are not set before
                // putNextEntry.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(content);
                zip.closeEntry();
            }
        }
        return file;
    }

    public static Path writeCompletePack(Path file) throws IOException {
        // Four firmware entries under fw/ plus the version file; each part holds its own three
        // letters, so tests can tell them apart.
        return writeZip(file, "fw/application_update.eq3", "APP", "fw/local_bootloader_update.eq3", "LBL",
                "fw/web_bootloader_update.eq3", "WBL", "fw/coprocessor.eq3", "COP", "available_versions.txt", VERSIONS);
    }
}
