/*
 * Runs a small HTTP server that speaks the controller side of the hawkBit direct device
 * integration API, so access points can poll it for firmware updates. A controller polls the base
 * path and gets a configData link until it has PUT its metadata. Once metadata is stored and the
 * shared firmware pack for its device type is newer, the poll returns a deploymentBase link
 * instead. That link yields a download link, and the download streams the firmware bytes and drops
 * the stored metadata. Per-controller metadata lives in an instance map, while firmware packs come
 * from a Vert.x shared local map that this class only reads.
 */
package de.eq3.ccu.hmip.accesspoint.update;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackDto;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointUpdateConstants;
import de.eq3.ccu.hmip.accesspoint.update.util.hawkbit.AccessPointMetaData;
import de.eq3.ccu.hmip.accesspoint.update.util.hawkbit.DeviceStatus;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.HashMap;
import java.util.Map;

public class AccessPointHawkbitServerWorker extends AbstractVerticle {

    private final IEQ3Logger logger;
    private HttpServer httpServer;
    /**
     * Firmware packs keyed by integer device type, taken from Vert.x shared data in start; the
     * handlers only call get on it, so the available version and bytes always reflect whatever the
     * map holds at request time.
     */
    private LocalMap<Integer, AccessPointFirmwarePackDto> firmwarePackMap;
    /**
     * Metadata reported by each controller, keyed by controllerId; a repeated PUT to configData
     * overwrites the entry, and a completed download removes it.
     */
    private Map<String, AccessPointMetaData> metaDataMap;
    private final static String DEFAULT_RESPONSE = "{"
            + "\"config\":{"
            + "\"polling\":{"
            + "\"sleep\":\"%s\""
            + "}"
            + "},"
            + "\"_links\":{"
            + "\"configData\":{"
            + "\"href\":\"http://%s:%d/DEFAULT/controller/v1/%s/configData\""
            + "}"
            + "}"
            + "}";
    /**
     * Same placeholders as DEFAULT_RESPONSE, but the link points at deployment action 1, the only
     * action id this server ever offers.
     */
    private final static String DEPLOYMENT_RESPONSE = "{"
            + "\"config\":{"
            + "\"polling\":{"
            + "\"sleep\":\"%s\""
            + "}"
            + "},"
            + "\"_links\":{"
            + "\"deploymentBase\":{"
            + "\"href\":\"http://%s:%d/DEFAULT/controller/v1/%s/deploymentBase/1\""
            + "}"
            + "}"
            + "}";
    /**
     * Placeholders in order: version, host, port, controllerId, device type, version again; the
     * device type uses %d, so it must be integral, and the download handler decodes it back with
     * Integer.decode.
     */
    private final static String DOWNLOAD_RESPONSE = "{"
            + "\"id\":\"1\","
            + "\"deployment\":{"
            + "\"chunks\":["
            + "{"
            + "\"version\":\"%s\","
            + "\"artifacts\":["
            + "{"
            + "\"_links\":{"
            + "\"download\":{"
            + "\"href\":\"http://%s:%d/DEFAULT/controller/v1/%s/download/%d/%s\""
            + "}"
            + "}"
            + "}"
            + "]"
            + "}"
            + "]"
            + "}"
            + "}";
    public static final String ACCESSPOINT_HAWKBIT_PORT = "AccessPoint.Hawkbit.Port";
    public static final String ACCESSPOINT_HAWKBIT_POLLING_INTERVAL = "AccessPoint.Hawkbit.Polling.Interval";
    private final static String PARAM_IDENTIFIER_CONTROLLERID = "controllerid";
    private final static String PARAM_IDENTIFIER_DEVICETYPE = "devicetype";
    private final static String PARAM_IDENTIFIER_VERSION = "version";
    private final static String FIELD_IDENTIFIER_STATUS = "status";

    public AccessPointHawkbitServerWorker() {
        logger = EQ3LoggerFactory.getLogger(getClass());
        httpServer = null;
        metaDataMap = new HashMap<>();
    }

    @Override
    public void start() throws Exception {
        super.start();
        // Fetched here rather than in the constructor because the vertx field is only set once the
        // verticle is deployed.
        firmwarePackMap = vertx.sharedData().getLocalMap(AccessPointUpdateConstants.ACCESSPOINT_FIRMWARE_PACK_DATA_BY_DEVICETYPE_MAP);
        // The port is reused when building every link, so the links always point back at this
        // listener.
        final int port = ServiceProperties.getInt(ACCESSPOINT_HAWKBIT_PORT, 9294);
        // Passed unchanged as the hawkBit polling sleep value, in hours:minutes:seconds form.
        final String pollingInterval = ServiceProperties.get(ACCESSPOINT_HAWKBIT_POLLING_INTERVAL, "01:00:00");

        httpServer = vertx.createHttpServer();

        Router router = Router.router(vertx);
        // Registered first so request bodies are read before the configData and feedback handlers
        // call routingContext.body().
        router.route().handler(BodyHandler.create());
        router.route(HttpMethod.GET, "/DEFAULT/controller/v1/:controllerid").handler(routingContext -> {
            logger.trace("Received Request to path {}", routingContext.request().path());
            String controllerId = routingContext.request().getParam(PARAM_IDENTIFIER_CONTROLLERID);
            // The host from the request authority is echoed into the returned links, so a missing
            // host would produce an unusable link and is rejected with 400.
            if (controllerId == null || controllerId.isEmpty() || routingContext.request().authority().host() == null || routingContext.request().authority().host().isEmpty()) {
                logger.warn("Request to path {} is missing controllerId or host", routingContext.request().path());
                sendBadRequestResponse(routingContext);
                return;
            }

            // Without stored metadata the controller is sent to configData; the same default reply
            // is used when no pack exists or no newer version is available, so polling simply
            // continues.
            AccessPointMetaData metaData = metaDataMap.get(controllerId);
            if (metaData == null) {
                routingContext.response().end(String.format(DEFAULT_RESPONSE, pollingInterval, routingContext.request().authority().host(), port, controllerId));
                return;
            }

            AccessPointFirmwarePackDto firmwarePack = firmwarePackMap.get(metaData.getDeviceType());
            if (firmwarePack == null) {
                logger.trace("No firmware pack found for device type {}", metaData.getDeviceType());
                routingContext.response().end(String.format(DEFAULT_RESPONSE, pollingInterval, routingContext.request().authority().host(), port, controllerId));
                return;
            }

            // Offers an update only when the reported version orders strictly below the available
            // one; an equal or higher version keeps the default reply.
            if (metaData.getApplicationVersion().compareTo(firmwarePack.getAvailableApplicationVersion()) >= 0) {
                logger.trace("No new firmware version available for controllerId {} (current={} / available={})", controllerId, metaData.getApplicationVersion(), firmwarePack.getAvailableApplicationVersion());
                routingContext.response().end(String.format(DEFAULT_RESPONSE, pollingInterval, routingContext.request().authority().host(), port, controllerId));
                return;
            }

            logger.info("ControllerId {} will be updated from {} to {}", controllerId, metaData.getApplicationVersion(), firmwarePack.getAvailableApplicationVersion());
            // Replies with the deploymentBase link; nothing is stored here, so the deploymentBase
            // handler repeats all the same checks.
            routingContext.response().end(String.format(DEPLOYMENT_RESPONSE, pollingInterval, routingContext.request().authority().host(), port, controllerId));
        });
        router.route(HttpMethod.PUT, "/DEFAULT/controller/v1/:controllerid/configData").handler(routingContext -> {
            logger.trace("Received Request to path {}", routingContext.request().path());
            String controllerId = routingContext.request().getParam(PARAM_IDENTIFIER_CONTROLLERID);
            if (controllerId == null || controllerId.isEmpty() || routingContext.request().authority().host() == null || routingContext.request().authority().host().isEmpty()) {
                logger.warn("Request to path {} is missing controllerId or host", routingContext.request().path());
                sendBadRequestResponse(routingContext);
                return;
            }

            // A null result from parsing is treated as an invalid body and answered with 400,
            // leaving any earlier metadata for this controller in place.
            AccessPointMetaData metaData = AccessPointMetaData.parseConfigData(routingContext.body().asJsonObject());
            if (metaData == null) {
                logger.warn("Could not parse config data {}", routingContext.body().asString());
                sendBadRequestResponse(routingContext);
                return;
            }
            logger.trace("Received config data: {}", metaData);
            // Storing the metadata is what lets the next poll of this controller move from the
            // configData reply to a deployment.
            metaDataMap.put(controllerId, metaData);
            sendOkResponse(routingContext);
        });
        router.route(HttpMethod.POST, "/DEFAULT/controller/v1/:controllerid/deploymentBase/1/feedback").handler(routingContext -> {
            logger.trace("Received Request to path {}", routingContext.request().path());
            String controllerId = routingContext.request().getParam(PARAM_IDENTIFIER_CONTROLLERID);
            if (controllerId == null || controllerId.isEmpty()) {
                logger.warn("Request to path {} is missing controllerId", routingContext.request().path());
                sendBadRequestResponse(routingContext);
                return;
            }

            // Converts the JSON status object into a DeviceStatus through Jackson mapping; the
            // feedback is only logged, and no stored state changes.
            DeviceStatus status = JsonObject.mapFrom(routingContext.body().asJsonObject().getJsonObject(FIELD_IDENTIFIER_STATUS)).mapTo(DeviceStatus.class);
            logger.info("Received feedback for controllerId {}: Execution: {}, Result: {}, Details: {}", controllerId, status.getExecution(), status.getResult(), status.getDetails());
            sendOkResponse(routingContext);
        });
        router.route(HttpMethod.GET, "/DEFAULT/controller/v1/:controllerid/deploymentBase/1").handler(routingContext -> {
            logger.trace("Received Request to path {}", routingContext.request().path());
            String controllerId = routingContext.request().getParam(PARAM_IDENTIFIER_CONTROLLERID);
            if (controllerId == null || controllerId.isEmpty() || routingContext.request().authority().host() == null || routingContext.request().authority().host().isEmpty()) {
                logger.warn("Request to path {} is missing controllerId or host", routingContext.request().path());
                sendBadRequestResponse(routingContext);
                return;
            }

            // Unlike the base poll, every missing piece here yields 400, because a deployment link
            // only makes sense after a successful poll.
            AccessPointMetaData metaData = metaDataMap.get(controllerId);
            if (metaData == null) {
                logger.warn("No metadata found for controllerId {}", controllerId);
                sendBadRequestResponse(routingContext);
                return;
            }

            AccessPointFirmwarePackDto firmwarePack = firmwarePackMap.get(metaData.getDeviceType());
            if (firmwarePack == null) {
                logger.warn("No firmware pack found for device type {}", metaData.getDeviceType());
                sendBadRequestResponse(routingContext);
                return;
            }

            if (metaData.getApplicationVersion().compareTo(firmwarePack.getAvailableApplicationVersion()) >= 0) {
                logger.warn("No new firmware version available for controllerId {}", controllerId);
                sendBadRequestResponse(routingContext);
                return;
            }

            // For example, device type 5 with available version v gives the artifact link
            // .../abc/download/5/v, which the download route below matches.
            final String response = String.format(DOWNLOAD_RESPONSE, firmwarePack.getAvailableApplicationVersion(), routingContext.request().authority().host(), port, controllerId, metaData.getDeviceType(), firmwarePack.getAvailableApplicationVersion());
            logger.trace("Sending response: {}", response);
            routingContext.response().end(response);
        });
        router.route(HttpMethod.GET, "/DEFAULT/controller/v1/:controllerid/download/:devicetype/:version").handler(routingContext -> {
            logger.trace("Received Request to path {}", routingContext.request().path());
            String controllerId = routingContext.request().getParam(PARAM_IDENTIFIER_CONTROLLERID);
            String deviceType = routingContext.request().getParam(PARAM_IDENTIFIER_DEVICETYPE);
            String version = routingContext.request().getParam(PARAM_IDENTIFIER_VERSION);
            // The host is not checked because this handler builds no links.
            if (controllerId == null || controllerId.isEmpty() || deviceType == null || deviceType.isEmpty() || version == null || version.isEmpty()) {
                logger.warn("Request to path {} is missing controllerId, deviceType or version", routingContext.request().path());
                sendBadRequestResponse(routingContext);
                return;
            }

            FirmwareVersion firmwareVersion = new FirmwareVersion(version);
            // The device type comes back as the decimal text that DOWNLOAD_RESPONSE wrote with %d,
            // so Integer.decode restores the integer map key.
            AccessPointFirmwarePackDto firmwarePack = firmwarePackMap.get(Integer.decode(deviceType));
            if (firmwarePack == null) {
                logger.warn("No firmware pack found for device type {}", deviceType);
                sendBadRequestResponse(routingContext);
                return;
            }

            // Serves only the exact version the pack currently holds; if the pack was replaced
            // since the link was issued, the request gets 400 and the controller has to poll
            // again.
            if (firmwarePack.getAvailableApplicationVersion().compareTo(firmwareVersion) != 0) {
                logger.warn("Requested firmware version {} does not match available version {}", firmwareVersion, firmwarePack.getAvailableApplicationVersion());
                sendBadRequestResponse(routingContext);
                return;
            }

            final byte[] firmwareFileContent = firmwarePack.getApplicationUpdateData();
            Buffer buffer = Buffer.buffer(firmwareFileContent);
            routingContext.response().end(buffer);
            // Dropping the metadata after sending means the next poll gets the configData link
            // again, so the controller must report its new version before another deployment is
            // offered.
            metaDataMap.remove(controllerId);
        });

        // Route without path or method, registered last, so it only receives requests that no
        // earlier route ended; it answers them with 404.
        router.route().handler(routingContext -> {
            logger.warn("Received {} Request to unhandled path {}", routingContext.request().method(), routingContext.request().path());
            sendNotFoundResponse(routingContext);
        });

        // listen is asynchronous: start returns before the bind finishes, so a bind failure is
        // only logged and does not fail the deployment.
        httpServer.requestHandler(router).listen(port)
                .onSuccess(server -> logger.info("AccessPointHawkbitServerWorker started on port: " + port))
                .onFailure(cause -> logger.error("AccessPointHawkbitServerWorker failed to start on port: " + port, cause));
        // Logged as soon as the handlers are registered, which can be before the listen outcome
        // above is logged.
        logger.info("{} Verticle or Worker started", getClass().getSimpleName());
    }

    /**
     * Each helper sends only a status code with an empty body and ends the response, so callers
     * must return right after calling one.
     */
    private void sendBadRequestResponse(final RoutingContext routingContext) {
        routingContext.response().setStatusCode(400).end();
    }

    private void sendOkResponse(final RoutingContext routingContext) {
        routingContext.response().setStatusCode(200).end();
    }

    private void sendNotFoundResponse(final RoutingContext routingContext) {
        routingContext.response().setStatusCode(404).end();
    }

}
