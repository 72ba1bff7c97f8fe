package sk.dorvedor.slideshow;

import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.exception.ApiException;
import text.TextHelpers;

/**
 * JavaScript API interface for accessing the API from JavaScript in web views.
 */
public class JavaScriptApi {

    private static final Logger LOG = LoggerFactory.getLogger(JavaScriptApi.class);
    private final ApiService apiService = new ApiServiceImpl();

    /**
     * Sets a playlist.
     *
     * @param panel          Panel where to show the playlist (e.g. "panel1")
     * @param playlistFolder Folder where playlist can be found
     * @return true on success, false on error
     */
    @JavascriptInterface
    public boolean setPlaylist(String panel, String playlistFolder) {
        Map<String, String> data = TextHelpers.newHashMapOfPairs("panelName", panel, "playlistName", playlistFolder);
        try {
            apiService.process("playlist/set", data, true);
            return true;
        } catch (ApiException e) {
            LOG.warn("Error while calling JavaScript API: {}", e.toString());
            return false;
        }
    }

    /**
     * Shows a file in a panel.
     *
     * @param panel    Panel where to show the file (e.g. "panel1")
     * @param filename File name to show (e.g. "/520x250/x3/filename.jpg")
     * @param length   Playing length in seconds (e.g. 15)
     * @return true on success, false on error
     */
    @JavascriptInterface
    public boolean showFile(String panel, String filename, int length) {
        Map<String, String> data = TextHelpers.newHashMapOfPairs("panelName", panel, "file", filename);
        data.put("length", String.valueOf(length));
        try {
            apiService.process("showFile", data, true);
            return true;
        } catch (ApiException e) {
            LOG.warn("Error while calling JavaScript API: {}", e.toString());
            return false;
        }
    }

    /**
     * Actually calls a single panel operation function.
     *
     * @param panel     Panel to operate
     * @param operation Name of the operation
     * @return True on success
     */
    private boolean panelOperationInternal(String panel, String operation) {
        Map<String, String> data = new HashMap<>();
        data.put("panelName", panel);
        try {
            apiService.process(operation, data, true);
            return true;
        } catch (ApiException e) {
            LOG.warn("Error while calling JavaScript API: {}", e.toString());
            return false;
        }
    }

    /**
     * Helper for getting a map from JSONObject.
     *
     * @param object JSON object
     * @return Map
     * @throws JSONException
     */
    public static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);
            map.put(key, Objects.toString(value));
        }
        return map;
    }

    /**
     * Generic interface where api actions can be called. The data are JSON string.
     *
     * @param action Name of the action (e.g. "status")
     * @param data   Action parameters in JSON (can be null)
     * @return JSON with response (can be null)
     * @throws JSONException
     */
    @JavascriptInterface
    public String api(String action, String data) throws JSONException {
        Map<String, String> dataMap;
        if (data != null && !data.isEmpty()) {
            JSONObject dataJson = new JSONObject(data);
            dataMap = toMap(dataJson);
        } else {
            dataMap = Collections.emptyMap();
        }
        try {
            JSONObject response = apiService.process(action, dataMap, true);
            return response != null ? response.toString() : null;
        } catch (ApiException e) {
            LOG.warn("Error while calling JavaScript API: {}", e.toString());
            return new JSONObject().put("success", false).put("errorCode", e.getType()).put("errorMessage", e.getMessage()).toString();
        }
    }

    /**
     * Clears the playlist.
     *
     * @param panel Panel to operate
     * @return True on success
     */
    @JavascriptInterface
    public boolean clearPlaylist(String panel) {
        return panelOperationInternal(panel, "playlist/clear");
    }

    /**
     * Get device data info.
     *
     * @return JSON text with data
     * @throws JSONException
     */
    @JavascriptInterface
    public String deviceInfo() throws JSONException {
        return ApiServiceImpl.getDeviceDataMap(Collections.emptyMap()).toString();
    }

    /**
     * Shows next item in panel.
     *
     * @param panel Panel to operate
     * @return True on success
     */
    @JavascriptInterface
    public boolean next(String panel) {
        return panelOperationInternal(panel, "next");
    }

    /**
     * Pauses the panel playlist.
     *
     * @param panel Panel to operate
     * @return True on success
     */
    @JavascriptInterface
    public boolean pause(String panel) {
        return panelOperationInternal(panel, "pause");
    }

    /**
     * Resumes showing panel playlist.
     *
     * @param panel Panel to operate
     * @return True on success
     */
    @JavascriptInterface
    public boolean resume(String panel) {
        return panelOperationInternal(panel, "resume");
    }

    /**
     * Sets the audio volume.
     *
     * @param percent Volume in percent
     * @return True on success
     */
    @JavascriptInterface
    public boolean volume(int percent) {
        Map<String, String> data = new HashMap<>();
        data.put("vol", String.valueOf(percent));
        try {
            apiService.process("volume", data, true);
            return true;
        } catch (ApiException e) {
            LOG.warn("Error while calling JavaScript API: {}", e.toString());
            return false;
        }
    }
}
