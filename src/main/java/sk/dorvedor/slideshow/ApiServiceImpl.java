/*
 * Answers remote API operations on the device, each returning a JSON reply or null when there is
 * no body. processInternal lower-cases the operation name and hands it to one handler per name.
 * Many handlers first check loggedIn and throw a FORBIDDEN ApiException for anonymous callers. Bad
 * input is reported as BAD_REQUEST and failures as INTERNAL_SERVER_ERROR. Work that touches the
 * screen is posted to the activity's UI thread, while synchronization is scheduled on the network
 * timer. Binary results such as the screenshot, the bug-report zip and the face image are sent as
 * Base64 text in a "data" field.
 */
package sk.dorvedor.slideshow;

import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.mina.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.downloader.DownloadStatistics;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.exception.ApiException.Type;
import sk.dorvedor.slideshow.face.FaceDetectionResult;
import sk.dorvedor.slideshow.face.FaceDetectionService;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.page.ReporterFormPage;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.music.MusicPlayerImpl;
import sk.dorvedor.slideshow.network.NetworkInfoResolver;
import sk.dorvedor.slideshow.osc.OscService;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.serial.SerialServiceHolder;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.userinput.ActionHelper;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.utils.DeviceOwnerUtils;
import sk.dorvedor.slideshow.utils.NetworkFormatterUtils;
import sk.dorvedor.slideshow.utils.ScreenshotUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.ThrowingRunnable;
import sk.dorvedor.slideshow.utils.UsageStatsUtils;

public class ApiServiceImpl extends ApiService {

    /**
     * Takes the first non-empty value among text, base64 and hex, in that order, so a request that
     * carries both text and hex sends only the text. Returns null when none is set, which
     * processSendSerial turns into BAD_REQUEST. Example: hex "4142" gives the two bytes 0x41 0x42.
     */
    private byte[] parseByteData(final Map<String, String> parameters) throws ApiException {
        final String text = parameters.get("text");
        if (text != null && !text.isEmpty()) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        final String base64 = parameters.get("base64");
        if (base64 != null && !base64.isEmpty()) {
            return Base64.decodeBase64(base64.getBytes(StandardCharsets.UTF_8));
        }
        final String hex = parameters.get("hex");
        if (hex != null && !hex.isEmpty()) {
            try {
                // decodeHex rejects an odd length or non-hex characters with DecoderException, and
                // this reports it as a client error rather than a server error.
                return Hex.decodeHex(hex);
            } catch (DecoderException ex) {
                throw new ApiException("Invalid HEX data: " + ex.getMessage(), Type.BAD_REQUEST);
            }
        }
        return null;
    }

    /**
     * Shows a full-screen diagnostic page with the device name, the IP address, red, green and
     * blue swatches and a small embedded image in the corner. Sizes use vw/vh units, so the page
     * scales with the display.
     */
    private void screenCheck() {
        final String html = "<!DOCTYPE html><html style='margin: 0; width: 100%; height: 100%'><head><meta charset='utf-8'></head><body style='padding: 6vh 6vw; border: 6px solid orange; background-color: white; margin: 0; width: 100%; height: 100%; box-sizing: border-box;''>"
                + "<center><div style='font-size: 5.5vw'><b>" + Localization.getString("device_name") + "</b>: " + UserSettings.DEVICE_NAME.getString() + "<br><b>" + Localization.getString("ip_address") + "</b>: " + PlatformDependentFactory.getNetworkInfo().getIpAddress()
                + "<br><br><span style='padding: 2.2vh 2.5vw; background-color:red; display: inline-block;'>RED</span><span style='padding: 2.2vh 2.5vw; background-color:green; display: inline-block;'>GREEN</span><span style='padding: 2.2vh 2.5vw; background-color:blue; display: inline-block;'>BLUE</span>"
                + "<div style='width: 12vw; height: 12vh; bottom:6px; right:6px; position: absolute; background: url(\"data:image/bmp;base64,Qk1GAAAAAAAAADYAAAAoAAAAAgAAAAIAAAABABgAAAAAABAAAACIDwAAiA8AAAAAAAAAAAAA+v38BgYCAAAGAgb8/PoAAA==\")'></div>"
                + "</center></body><html>";
        // The lambda runs on a display item thread. The item is recorded in ItemCounter under
        // "Screen check", and the sleep keeps the page up before the item ends.
        ActionHelper.showFullscreen((DisplayItemThread itemThread) -> {
            itemThread.getShowHelper().showHtml(html, null, null, false, -1);
            ItemCounter.addItem("Screen check");
            itemThread.sleep(20000);
        });
    }

    @Override
    protected JSONObject processInternal(final String operation, final Map<String, String> parameters, final boolean loggedIn) throws JSONException, ApiException {
        // The name is lower-cased with Locale.US, so "DeviceInfo" and "deviceinfo" reach the same
        // case and matching does not depend on the device locale. A null return means the
        // operation has no JSON body.
        switch (operation.toLowerCase(Locale.US)) {
            case "deviceinfo":
                return getDeviceDataMap(parameters);
            case "volume/get":
                return getVolume();
            case "volume/set":
                return changeVolume(parameters);
            case "action":
                action(parameters, loggedIn);
                return null;
            case "fullscreen/toggle":
                // The toggle only runs on the UI thread, and the request returns before it has
                // happened.
                ContextHolder.ACTIVITY.runOnUiThread(ApiServiceImpl::toggleFullscreen);
                return null;
            // "panels" and "zones" are two names for the same reply.
            case "panels":
            case "zones":
                return getPanels();
            case "screenshot":
                return getScreenshot();
            case "screencheck":
                screenCheck();
                return null;
            case "synchronize":
                synchronize(parameters, loggedIn);
                return null;
            case "beep":
                MusicPlayerImpl.beep();
                return null;
            case "deviceowner/deviceownerset":
                processDeviceOwnerCall(DeviceOwnerUtils::setDeviceOwnerApp, loggedIn);
                return null;
            case "deviceowner/deviceownerunset":
                processDeviceOwnerCall(DeviceOwnerUtils::clearDeviceOwnerApp, loggedIn);
                return null;
            case "deviceowner/deviceadminunset":
                processDeviceOwnerCall(DeviceOwnerUtils::clearDeviceAdminApp, loggedIn);
                return null;
            case "deviceowner/locktaskpackagesset":
                processDeviceOwnerCall(DeviceOwnerUtils::setLockTaskPackages, loggedIn);
                return null;
            case "deviceowner/locktaskstart":
                processDeviceOwnerCall(DeviceOwnerUtils::startLockTask, loggedIn);
                return null;
            case "deviceowner/locktaskstop":
                processDeviceOwnerCall(DeviceOwnerUtils::stopLockTask, loggedIn);
                return null;
            case "bugreportdata":
                return getBugReportData();
            case "facedetection/last":
                // Index 0 is the latest result. For "previous", Integer.parseInt throws
                // NumberFormatException, not ApiException, when "index" is missing or not numeric.
                return processFaceDetection(0);
            case "facedetection/previous":
                return processFaceDetection(Integer.parseInt(parameters.get("index")));
            case "facedetection/lastimage":
                return getFaceDetectionLastImage(loggedIn);
            case "facedetection/statistics":
                return processFaceDetectionStatistics(parameters);
            case "facedetection/restart":
                restartFaceDetectionService(loggedIn);
                return null;
            case "synchronize/last":
                return getLastSynchronization(loggedIn);
            case "usagestats":
                return usageStats(loggedIn);
            case "osc/last":
                return getOscLast();
            case "sendserial":
                // This operation checks login inline, while the other protected operations check
                // inside their handlers.
                if (!loggedIn) {
                    throw new ApiException("Only admin can send serial data", Type.FORBIDDEN);
                }
                processSendSerial(parameters);
                return null;
            default:
                // The message repeats the operation as sent, in its original case.
                throw new ApiException("Operation '" + operation + "' was not found", Type.NOT_FOUND);
        }
    }

    /**
     * The "code" value is upper-cased with Locale.US and matched against the KeyAction.Action
     * constants, so "abc" is looked up as "ABC". An unknown name becomes BAD_REQUEST.
     */
    private void action(final Map<String, String> parameters, final boolean loggedIn) throws ApiException {
        if (!loggedIn) {
            throw new ApiException("Only admin can call action", Type.FORBIDDEN);
        }
        final String actionName = parameters.get("code");
        if (actionName == null || actionName.isEmpty()) {
            throw new ApiException("Missing parameter 'code'", Type.BAD_REQUEST);
        }

        final KeyAction.Action action;
        try {
            action = KeyAction.Action.valueOf(actionName.toUpperCase(Locale.US));
        } catch (IllegalArgumentException ex) {
            throw new ApiException("Invalid value of parameter 'code'", Type.BAD_REQUEST);
        }

        ContextHolder.ACTIVITY.getScreenPasswordHelper().setLastLoggedInNow();
        // The action must run on the UI thread. Wrapping it in a FutureTask lets this request
        // thread block in get() until processAction finishes there. A false or null result becomes
        // INTERNAL_SERVER_ERROR, and an exception thrown inside processAction arrives as
        // ExecutionException.
        final FutureTask<Boolean> futureTask = new FutureTask<>(() -> KeyboardListener.processAction(action, Collections.emptyMap(), 0, null));
        ContextHolder.ACTIVITY.runOnUiThread(futureTask);
        try {
            if (!Boolean.TRUE.equals(futureTask.get())) {
                throw new ApiException("An error occurred during processing of the action", Type.INTERNAL_SERVER_ERROR);
            }
        } catch (ExecutionException | InterruptedException ex) {
            throw new ApiException("An error occurred during processing of the action: " + ex, Type.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * "vol" wins over "volPercentage" when both are present. volPercentage is parsed as a float
     * and rounded, so "42.6" sets 43. A non-numeric value throws NumberFormatException. The reply
     * always reports the resulting volume as a percentage.
     */
    private JSONObject changeVolume(final Map parameters) throws ApiException {
        if (parameters.get("vol") != null) {
            VolumeManager.changeVolume(Integer.parseInt((String) parameters.get("vol")));
        } else if (parameters.get("volPercentage") != null) {
            VolumeManager.changeVolumePercentage(Math.round(Float.parseFloat(parameters.get("volPercentage").toString())));
        } else {
            throw new ApiException("Either vol or volPercentage parameter has to be entered", Type.BAD_REQUEST);
        }

        final Map<String, Object> retMap = new HashMap<>();
        retMap.put("currentVolume", VolumeManager.getCurrentVolumePercentage());
        return new JSONObject(retMap);
    }

    public static void toggleFullscreen() {
        ContextHolder.ACTIVITY.setFullscreen(!ContextHolder.ACTIVITY.isFullscreen());
    }

    /**
     * The zip is built entirely in memory and then Base64-encoded whole into "data". The empty
     * string and the fixed note are passed as the report details.
     */
    private JSONObject getBugReportData() throws ApiException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            ReporterFormPage.prepareZipFile(outputStream, "", "Requested from API");
        } catch (IOException ex) {
            throw new ApiException(ex.toString(), Type.INTERNAL_SERVER_ERROR);
        }

        final Map<String, Object> retMap = new HashMap<>();
        retMap.put("data", new String(Base64.encodeBase64(outputStream.toByteArray())));
        return new JSONObject(retMap);
    }

    /**
     * "partial" is parsed by Boolean.parseBoolean, so only a case-insensitive "true" skips the
     * hardware, storage and network block. That leaves only volume, playlist and layout in the
     * reply.
     */
    public static JSONObject getDeviceDataMap(final Map<String, String> parameters) throws JSONException {
        final boolean partialDetail = Boolean.parseBoolean(parameters.get("partial"));
        final JSONObject data = new JSONObject();

        if (!partialDetail) {
            final StatFs statFs = new StatFs(FileConstants.CONTENT_PATH);
            data.put("serialNumber", ContextHolder.getSerialNumber());
            data.put("macAddress", NetworkFormatterUtils.getMacAddress());
            data.put("androidVersion", Build.VERSION.RELEASE);
            data.put("deviceId", ContextHolder.getDeviceId());
            // elapsedRealtime is milliseconds since boot, so the difference is the boot moment as
            // epoch milliseconds. Example: now 1,000,000 and elapsed 400,000 give 600,000.
            data.put("uptime", System.currentTimeMillis() - SystemClock.elapsedRealtime());
            data.put("deviceName", UserSettings.DEVICE_NAME.getString());
            // The key is left out entirely when no activity is held.
            if (ContextHolder.ACTIVITY != null) {
                data.put("appUptime", System.currentTimeMillis() - ContextHolder.ACTIVITY.getAppUptime());
            }
            data.put("softwareVersion", BuildInfo.VERSION);
            data.put("softwareVersionCode", 5000254);
            data.put("hardwareModel", Build.MODEL);
            // Bytes are block size times block count. Example: 4096-byte blocks with 1000
            // available give 4,096,000 free bytes.
            data.put("storageSpaceFree", statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong());
            data.put("storageSpaceTotal", statFs.getBlockSizeLong() * statFs.getBlockCountLong());
            data.put("lastDisplayedFile", ItemCounter.getLastItem());
            data.put("ipAddressInternal", NetworkInfoResolver.getInfo().getIpAddress());
            data.put("timeZone", TimeZone.getDefault().getID());
            data.put("rooted", Shell.isRootEnabled());
            data.put("deviceOwner", DeviceOwnerUtils.isDeviceOwnerApp());
            data.put("deviceAdmin", DeviceOwnerUtils.isDeviceAdminApp());
            data.put("lockTaskApplication", DeviceOwnerUtils.hasLockTaskPackages());
            data.put("lockTaskMode", DeviceOwnerUtils.isLockTask());
            final Map<String, String> hardwareStatus = HardwareDriverService.getCurrentStatus();
            // hardwareStatus appears only when the driver service reports a status map.
            if (hardwareStatus != null) {
                data.put("hardwareStatus", new JSONObject(hardwareStatus));
            }
        }

        data.put("currentVolume", VolumeManager.getCurrentVolumePercentage());

        // With no main item thread, playlist or layout, the value falls back to an empty string so
        // both keys are always present.
        final ItemThread mainThread = PlatformDependentFactory.getMainItemThread();
        final PlaylistWrapper playlist = mainThread != null ? mainThread.getCurrentPlaylistResolver().getCurrentPlaylist() : null;
        final ScreenLayoutWrapper layout = CurrentScreenLayoutResolver.getCurrentLayoutDirect();

        data.put("currentPlaylist", playlist != null ? playlist.getName() : "");
        data.put("currentScreenLayout", layout != null ? layout.getName() : "");

        return data;
    }

    private static JSONObject getFaceDetectionLastImage(final boolean loggedIn) throws ApiException {
        if (!loggedIn) {
            throw new ApiException("Only admin can get face detection image", Type.FORBIDDEN);
        }
        final byte[] imageData;
        try {
            // An IOException from the service becomes a server error. An empty array is taken to
            // mean the service gave no image.
            imageData = FaceDetectionService.getLastImage();
        } catch (IOException ex) {
            throw new ApiException(ex.toString(), Type.INTERNAL_SERVER_ERROR);
        }

        if (imageData.length == 0) {
            throw new ApiException("Got no image from face detection service, please check if it is running", Type.INTERNAL_SERVER_ERROR);
        }

        final Map<String, Object> retMap = new HashMap<>();
        retMap.put("data", new String(Base64.encodeBase64(imageData)));
        return new JSONObject(retMap);
    }

    private List<FaceDetectionResult> getFaceDetectionResults(final Map<String, String> parameters) {
        // Both bounds are parsed and passed unchanged to getResults. A missing or non-numeric
        // bound throws NumberFormatException.
        final int from = Integer.parseInt(parameters.get("fromIndex"));
        final int to = Integer.parseInt(parameters.get("toIndex"));
        return FaceDetectionService.getResults(from, to);
    }

    /**
     * Last OSC message for the page /osc/status, null when none was received yet.
     */
    private JSONObject getOscLast() throws JSONException {
        // The timestamp is sent as its toString text and the arguments as a JSON array.
        final OscService.LastMessage last = OscService.getInstance().getLastMessage();
        return last == null ? null : new JSONObject().put("timestamp", last.getTimestamp().toString())
                .put("address", last.getAddress()).put("arguments", new JSONArray(last.getArguments()));
    }

    private JSONObject getLastSynchronization(final boolean loggedIn) throws JSONException, ApiException {
        if (!loggedIn) {
            throw new ApiException("Only admin can call synchronize", Type.FORBIDDEN);
        }
        final JSONArray array = new JSONArray();
        // Each stored DownloadStatistics becomes one object. Start and finish times are sent as
        // their toString text.
        for (final DownloadStatistics statistics : FileGrabber.getLastStatistics()) {
            final JSONObject obj = new JSONObject();
            obj.put("source", statistics.getSource());
            obj.put("target", statistics.getTarget());
            obj.put("started", statistics.getStarted().toString());
            obj.put("finished", statistics.getFinished().toString());
            obj.put("startMethod", statistics.getStartMethod());
            obj.put("filesDownloaded", statistics.getFilesDownloaded());
            obj.put("filesFailed", statistics.getFilesFailed());
            obj.put("filesSkipped", statistics.getFilesSkipped());
            obj.put("filesNotChanged", statistics.getFilesNotChanged());
            array.put(obj);
        }
        final JSONObject ret = new JSONObject();
        ret.put("lastStatistics", array);
        return ret;
    }

    public static JSONObject getPanels() {
        final Map<String, String> panelMap = ContextHolder.ACTIVITY.getGuiCreator().getPanels();
        // Adds an "audio" entry with a localized label next to the GUI panels. An existing "audio"
        // key in the map would be replaced.
        panelMap.put("audio", Localization.getString("music_type_audio"));
        return new JSONObject(panelMap);
    }

    private static JSONObject getScreenshot() throws ApiException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // try-with-resources closes the screenshot stream after it is copied fully into memory.
        try (final InputStream screenshotIs = ScreenshotUtils.getScreenshot(true)) {
            IOUtils.copy(screenshotIs, outputStream);
        } catch (IOException ex) {
            throw new ApiException(ex.toString(), Type.INTERNAL_SERVER_ERROR);
        }

        final Map<String, Object> retMap = new HashMap<>();
        retMap.put("data", new String(Base64.encodeBase64(outputStream.toByteArray())));
        return new JSONObject(retMap);
    }

    private JSONObject getVolume() {
        final Map<String, Object> retMap = new HashMap<>();
        retMap.put("currentVolume", VolumeManager.getCurrentVolumePercentage());
        return new JSONObject(retMap);
    }

    /**
     * Any Exception from the device-owner call is wrapped as INTERNAL_SERVER_ERROR carrying the
     * exception's toString text.
     */
    private void processDeviceOwnerCall(final ThrowingRunnable action, final boolean loggedIn) throws ApiException {
        if (!loggedIn) {
            throw new ApiException("Only admin can manage DeviceOwner", Type.FORBIDDEN);
        }
        try {
            action.run();
        } catch (Exception ex) {
            throw new ApiException(ex.toString(), Type.INTERNAL_SERVER_ERROR);
        }
    }

    private JSONObject processFaceDetection(final int index) throws JSONException {
        final FaceDetectionResult result = FaceDetectionService.getResult(index);
        // When nothing is stored at the index, a default FaceDetectionResult is serialized, so the
        // reply keeps the same keys with that class's default values.
        final FaceDetectionResult nullSafeResult = result != null ? result : new FaceDetectionResult();

        final JSONObject ret = new JSONObject();
        ret.put("time", nullSafeResult.getTime().toString());
        ret.put("facesCount", nullSafeResult.getFacesCount());
        ret.put("largestFace", nullSafeResult.getLargestFace());
        ret.put("eyesOpened", nullSafeResult.getEyesOpened());
        return ret;
    }

    /**
     * "type" picks the aggregate: "average" sums and then divides, "max" starts at 0, and "min"
     * starts at Float.MAX_VALUE so the first result always replaces it. Any other type, or a null
     * or empty result list, leaves all three values at 0. Example: average of largestFace 10 and
     * 20 gives 15.
     */
    private JSONObject processFaceDetectionStatistics(final Map<String, String> parameters) throws JSONException {
        final List<FaceDetectionResult> results = getFaceDetectionResults(parameters);
        float facesCount = 0;
        float largestFace = 0;
        float eyesOpened = 0;
        final String type = parameters.get("type");
        if (results != null && !results.isEmpty()) {
            if (type.equals("min")) {
                largestFace = Float.MAX_VALUE;
                facesCount = Float.MAX_VALUE;
                eyesOpened = Float.MAX_VALUE;
            }

            for (final FaceDetectionResult dr : results) {
                switch (type) {
                    case "average":
                        largestFace += dr.getLargestFace();
                        facesCount += dr.getFacesCount();
                        eyesOpened += dr.getEyesOpened();
                        break;
                    case "max":
                        if (dr.getLargestFace() > largestFace) {
                            largestFace = dr.getLargestFace();
                        }
                        if (dr.getFacesCount() > facesCount) {
                            facesCount = dr.getFacesCount();
                        }
                        if (dr.getEyesOpened() > eyesOpened) {
                            eyesOpened = dr.getEyesOpened();
                        }
                        break;
                    case "min":
                        if (dr.getLargestFace() < largestFace) {
                            largestFace = dr.getLargestFace();
                        }
                        if (dr.getFacesCount() < facesCount) {
                            facesCount = dr.getFacesCount();
                        }
                        if (dr.getEyesOpened() < eyesOpened) {
                            eyesOpened = dr.getEyesOpened();
                        }
                        break;
                }
            }

            if ("average".equals(type)) {
                // Sums are divided by the result count only for "average", after the loop has
                // finished.
                largestFace /= results.size();
                facesCount /= results.size();
                eyesOpened /= results.size();
            }
        }

        final JSONObject ret = new JSONObject();
        ret.put("facesCount", facesCount);
        ret.put("largestFace", largestFace);
        ret.put("eyesOpened", eyesOpened);
        return ret;
    }

    private void processSendSerial(final Map<String, String> parameters) throws ApiException {
        final byte[] dataToSend = parseByteData(parameters);
        if (dataToSend == null) {
            throw new ApiException("Either text or base64 has to be set", Type.BAD_REQUEST);
        }

        // A false return from writeMessage is reported as a server error.
        if (!SerialServiceHolder.writeMessage(dataToSend)) {
            throw new ApiException("Unsuccessful serial data write", Type.INTERNAL_SERVER_ERROR);
        }
    }

    private void restartFaceDetectionService(final boolean loggedIn) throws ApiException {
        if (!loggedIn) {
            throw new ApiException("Only admin can restart face detection service", Type.FORBIDDEN);
        }
        // The restart operation consists of calling start() on the service.
        FaceDetectionService.start();
    }

    private void synchronize(final Map<String, String> parameters, final boolean loggedIn) throws ApiException {
        if (!loggedIn) {
            throw new ApiException("Only admin can call synchronize", Type.FORBIDDEN);
        }
        final String urlParam = parameters.get("url");
        if (urlParam == null || urlParam.isEmpty()) {
            throw new ApiException("Missing parameter 'url'", Type.BAD_REQUEST);
        }
        final String methodParam = parameters.get("method");
        // Defaults are method POST and target "CLOUD/files.zip". The folder is cleared unless
        // clearFolder is "false" in any case.
        final String httpMethod = methodParam == null ? "POST" : methodParam;
        final String cloudTargetParam = parameters.get("target");
        final String cloudTarget = cloudTargetParam == null ? "CLOUD/files.zip" : cloudTargetParam;
        final boolean clearFolder = !"false".equalsIgnoreCase(parameters.get("clearFolder"));
        // The download runs on NETWORK_TIMER after a 100 ms delay, so the API call returns before
        // it starts. Its DownloadStatistics result is only logged here.
        SlideshowActivity.NETWORK_TIMER.schedule(new TimerTask() {

            @Override
            public void run() {
                LOG.info("Running synchronization from cloud url={}, clearFolder={}", urlParam, clearFolder);
                final DownloadStatistics result = FileGrabber.downloadFile(urlParam, cloudTarget, clearFolder, httpMethod, null, DownloadStatistics.StartMethod.API);
                LOG.info("Downloaded from cloud: {}", result);
            }

        }, 100);
    }

    private JSONObject usageStats(boolean loggedIn) throws JSONException, ApiException {
        if (!loggedIn) {
            throw new ApiException("Only admin can check usage stats", Type.FORBIDDEN);
        }
        final JSONArray arr = new JSONArray();
        // Below API 22 the loop is skipped and the reply holds an empty "stats" array rather than
        // an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (final UsageStatsUtils.UsageEvent event : UsageStatsUtils.getUsageEvents()) {
                final JSONObject eventJson = new JSONObject();
                eventJson.put("timestamp", event.getTimestamp());
                eventJson.put("eventType", event.getEventType());
                eventJson.put("className", event.getClassName());
                arr.put(eventJson);
            }
        }
        final JSONObject ret = new JSONObject();
        ret.put("stats", arr);
        return ret;
    }
}
