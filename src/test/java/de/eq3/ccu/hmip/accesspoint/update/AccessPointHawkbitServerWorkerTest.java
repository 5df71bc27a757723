/*
 * Runs the firmware pack loader and the HTTP update server worker together, each test on a fresh
 * Vert.x. The first test writes packs to a temp directory, points the settings at it and at a free
 * port, and loads the packs into the shared map keyed by device type. It then walks one controller
 * through polling, reporting its config data, fetching the deployment, downloading the application
 * and sending feedback. The second test checks which packs the loader skips. Requests go through
 * request, which retries while the server is not yet listening.
 */
package de.eq3.ccu.hmip.accesspoint.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackLoader;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointUpdateConstants;

import io.vertx.core.Vertx;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AccessPointHawkbitServerWorkerTest {

    /**
     * Used by request and by the download call.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Controller base URL, set once the port is known; request appends paths to it.
     */
    private String base;

    @Test
    public void updatesAnAccessPointFromALoadedFirmwarePack(@TempDir Path dir) throws Exception {
        FirmwarePackFiles.writeCompletePack(dir.resolve("HMIP-HAP_2.1.0.zip"));
        FirmwarePackFiles.writeZip(dir.resolve("HMIP-HAP2-A_2.1.0.zip"), "app.eq3", "A", "available_versions.txt",
                FirmwarePackFiles.VERSIONS);
        int port;
        // Binding port 0 yields a free port, which is released again so the worker can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties settings = new Properties();
        settings.setProperty("AccessPoint.Firmware.Directory", dir.toString());
        settings.setProperty(AccessPointHawkbitServerWorker.ACCESSPOINT_HAWKBIT_PORT, String.valueOf(port));
        ServiceProperties.load(settings);
        base = "http://127.0.0.1:" + port + "/DEFAULT/controller/v1/";

        Vertx vertx = Vertx.vertx();
        try {
            AccessPointFirmwarePackLoader.loadFirmwarePacks(vertx);
            assertTrue(vertx.sharedData().getLocalMap(AccessPointUpdateConstants.ACCESSPOINT_FIRMWARE_PACK_DATA_BY_DEVICETYPE_MAP)
                    .containsKey(573));
            vertx.deployVerticle(new AccessPointHawkbitServerWorker()).toCompletionStage().toCompletableFuture()
                    .get(10, TimeUnit.SECONDS);

            // Before any config data is known, the poll points the controller at its configData
            // link.
            HttpResponse<String> poll = request("GET", "ap1", null);
            assertTrue(poll.body().contains("/ap1/configData"), poll.body());
            // Asking for deployment 1 before the controller has reported itself gives 400.
            assertEquals(400, request("GET", "ap1/deploymentBase/1", null).statusCode());

            // The reported application 2.0.0 is older than the 2.1.0 in the loaded packs, so the
            // next poll offers deploymentBase/1.
            assertEquals(200, request("PUT", "ap1/configData", "{\"data\":{\"SGTIN\":\"3014F711A0000000000000001\","
                    + "\"Manufacturer\":\"0x1\",\"Device_Type\":\"270\",\"APP_Version\":\"2.0.0\"}}").statusCode());
            assertTrue(request("GET", "ap1", null).body().contains("/ap1/deploymentBase/1"));
            // The deployment links to the download for device type 270 and version 2.1.0.
            assertTrue(request("GET", "ap1/deploymentBase/1", null).body().contains("/ap1/download/270/2.1.0"));

            HttpResponse<byte[]> download = client.send(HttpRequest.newBuilder(URI.create(base + "ap1/download/270/2.1.0"))
                    .build(), BodyHandlers.ofByteArray());
            // The download returns APP, the application entry of the complete pack.
            assertArrayEquals("APP".getBytes(), download.body());
            // After the download, the poll points back at configData.
            assertTrue(request("GET", "ap1", null).body().contains("/ap1/configData"));

            assertEquals(200, request("POST", "ap1/deploymentBase/1/feedback", "{\"id\":\"1\",\"status\":{\"execution\":"
                    + "\"closed\",\"result\":{\"finished\":\"success\"},\"details\":[\"done\"]}}").statusCode());
            assertEquals(404, request("GET", "ap1/unknown/path", null).statusCode());
        } finally {
            vertx.close();
        }
    }

    @Test
    public void loadsOnlyReadablePacksWithApplicationAndVersion(@TempDir Path dir) throws Exception {
        FirmwarePackFiles.writeCompletePack(dir.resolve("HMIP-HAP_2.1.0.zip"));
        // This pack has no firmware entry.
        FirmwarePackFiles.writeZip(dir.resolve("HMIP-HAP2-A_1.0.0.zip"), "readme.txt", "no firmware");
        // This pack's application version is not a version number.
        FirmwarePackFiles.writeZip(dir.resolve("HMIP-HAP2_1.zip"), "app.eq3", "A", "available_versions.txt",
                "application=one\r\n");
        Properties settings = new Properties();
        settings.setProperty("AccessPoint.Firmware.Directory", dir.toString());
        ServiceProperties.load(settings);
        Vertx vertx = Vertx.vertx();
        try {
            AccessPointFirmwarePackLoader.loadFirmwarePacks(vertx);
            // Only the complete pack is loaded, under key 270.
            assertEquals(Set.of(270), vertx.sharedData()
                    .getLocalMap(AccessPointUpdateConstants.ACCESSPOINT_FIRMWARE_PACK_DATA_BY_DEVICETYPE_MAP).keySet());
        } finally {
            vertx.close();
        }
    }

    private HttpResponse<String> request(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).build();
        // Retries up to 50 refused connections, 100 ms apart, while the worker may still be
        // binding; the 51st refusal is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return client.send(request, BodyHandlers.ofString());
            } catch (java.net.ConnectException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
