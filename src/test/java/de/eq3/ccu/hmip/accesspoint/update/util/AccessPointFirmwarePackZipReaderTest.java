/*
 * Checks the two zip readers for access point firmware packs. The complete reader needs every part
 * under fw/ plus the version file, and it throws when one is missing or the file is missing. The
 * hawkbit reader accepts an application entry such as x_app.eq3 or fw/app.eq3 next to the version
 * file, and it rejects the .myzip file. Packs are written with FirmwarePackFiles, except one test
 * that writes deflated entries directly.
 */
package de.eq3.ccu.hmip.accesspoint.update.util;

import static de.eq3.ccu.hmip.accesspoint.update.FirmwarePackFiles.VERSIONS;
import static de.eq3.ccu.hmip.accesspoint.update.FirmwarePackFiles.writeCompletePack;
import static de.eq3.ccu.hmip.accesspoint.update.FirmwarePackFiles.writeZip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.util.core.FirmwareVersion;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AccessPointFirmwarePackZipReaderTest {

    @TempDir
    Path dir;

    @Test
    public void readsBothLayouts() throws IOException {
        // A complete pack is read with all parts, and the application version comes from
        // available_versions.txt.
        AccessPointFirmwarePackDto pack = AccessPointFirmwarePackZipReader
                .readHapFirmwarePackZip(writeCompletePack(dir.resolve("a.zip")).toString());
        assertTrue(pack.isComplete());
        assertArrayEquals("APP".getBytes(), pack.getApplicationUpdateData());
        assertEquals(new FirmwareVersion("2.1.0"), pack.getAvailableApplicationVersion());

        // The other reader takes an application entry named x_app.eq3 and marks the pack as not
        // complete.
        AccessPointFirmwarePackDto hawkbitPack = AccessPointFirmwarePackZipReader.readHapFirmwarePackZipHawkbit(
                writeZip(dir.resolve("b.zip"), "x_app.eq3", "HAWK", "available_versions.txt", VERSIONS).toString());
        assertFalse(hawkbitPack.isComplete());
        assertArrayEquals("HAWK".getBytes(), hawkbitPack.getApplicationUpdateData());
        assertEquals("2.1.0", hawkbitPack.getAvailableApplicationVersion().toString());
    }

    @Test
    public void rejectsMissingWrongAndIncompletePacks() throws IOException {
        // A missing file raises FileNotFoundException specifically, not just an IOException.
        assertThrows(FileNotFoundException.class,
                () -> AccessPointFirmwarePackZipReader.readHapFirmwarePackZip(dir.resolve("none.zip").toString()));
        Path wrongExtension = writeCompletePack(dir.resolve("pack.myzip"));
        // isMatchingFileType accepts the .myzip file, but the hawkbit reader still throws for it.
        assertTrue(AccessPointFirmwarePackZipReader.isMatchingFileType(wrongExtension.toFile()));
        assertThrows(IOException.class,
                () -> AccessPointFirmwarePackZipReader.readHapFirmwarePackZipHawkbit(wrongExtension.toString()));
        // The application entry sits at the top level instead of under fw/, and the bootloader and
        // coprocessor entries are absent.
        Path incomplete = writeZip(dir.resolve("c.zip"), "application_update.eq3", "APP", "available_versions.txt", VERSIONS);
        assertThrows(IOException.class, () -> AccessPointFirmwarePackZipReader.readHapFirmwarePackZip(incomplete.toString()));
    }

    @Test
    public void readsDeflatedEntriesWhoseSizesFollowTheData() throws IOException {
        Path file = dir.resolve("HMIP-HAP-JS1_9.zip");
        // Entries written with the default DEFLATED method carry a data descriptor after their
        // data, so their sizes are not in the local header.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("fw/app.eq3"));
            zip.write("DEFLATED".getBytes());
            zip.putNextEntry(new ZipEntry("available_versions.txt"));
            zip.write(VERSIONS.getBytes());
        }
        AccessPointFirmwarePackDto pack = AccessPointFirmwarePackZipReader.readHapFirmwarePackZipHawkbit(file.toString());
        assertArrayEquals("DEFLATED".getBytes(), pack.getApplicationUpdateData());
        assertEquals(new FirmwareVersion("2.1.0"), pack.getAvailableApplicationVersion());
    }
}
