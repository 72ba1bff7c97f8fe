package sk.dorvedor.slideshow;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.mina.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.exception.ApiException.Type;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.playlist.SingleItemPlaylistWrapper;

/**
 * JSON API of the player (/ajax/&lt;op&gt;, JavaScriptApi, triggers, other devices). Handles the
 * playback operations itself and hands every other operation to {@link #processInternal}.
 */
public abstract class ApiService {

    protected static final Logger LOG = LoggerFactory.getLogger(ApiService.class);

    /**
     * Processes one API operation.
     *
     * @param operation  operation name, case insensitive (e.g. "playlist/set")
     * @param parameters operation parameters
     * @param loggedIn   true when the caller has admin rights
     * @return result of the operation, or null when it has none
     * @throws ApiException when the operation is unknown, not allowed or fails
     */
    public JSONObject process(final String operation, final Map<String, String> parameters, final boolean loggedIn) throws ApiException {
        try {
            // Locale.US keeps the lowercasing independent of the device locale. A Turkish default,
            // for example, would turn "I" into a dotless i, and the case labels would not match.
            switch (operation.toLowerCase(Locale.US)) {
                case "playlist/set":
                    setPlaylist(parameters);
                    return null;
                case "playlist/clear":
                    getItemThread(parameters).getCurrentPlaylistResolver().clearSetPlaylist();
                    return null;
                case "layout/clear":
                    CurrentScreenLayoutResolver.clearSetScreenLayout();
                    return null;
                case "next":
                    getItemThread(parameters).interrupt();
                    return null;
                case "audio/next":
                    PlatformDependentFactory.getAudioItemThread().interrupt();
                    return null;
                case "pause":
                    getItemThread(parameters).pause();
                    return null;
                case "resume":
                    getItemThread(parameters).resume();
                    return null;
                case "reload":
                    checkLoggedIn(loggedIn, "reload the application");
                    // Reloaded a moment later, so the caller still gets its answer.
                    new Thread(() -> sleepThenRun(() -> {
                        PlatformDependentFactory.reloadApp();
                        return null;
                    }), "ApiReload").start();
                    return null;
                case "showfile":
                    checkLoggedIn(loggedIn, "show a file");
                    showFile(parameters);
                    return null;
                case "volume":
                    // The answer carries the volume read back after the change, which may differ
                    // from the requested value.
                    VolumeManager.changeVolumePercentage(Integer.parseInt(getRequired(parameters, "vol")));
                    return new JSONObject().put("currentVolume", VolumeManager.getCurrentVolumePercentage());
                case "configuration/import":
                    checkLoggedIn(loggedIn, "import configuration");
                    importConfiguration(parameters);
                    return null;
                case "hardware/command":
                    checkLoggedIn(loggedIn, "send hardware commands");
                    HardwareDriverService.sendCommand(getRequired(parameters, "command"), parameters.get("parameter"));
                    return null;
                default:
                    // Unknown operations get the operation as the caller sent it, not the
                    // lowercased form used for the cases above.
                    return processInternal(operation, parameters, loggedIn);
            }
        } catch (JSONException ex) {
            // JSONExceptions from building an answer here or in processInternal are reported as a
            // server error.
            throw new ApiException(ex.toString(), Type.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Processes the operations of the concrete service.
     */
    protected abstract JSONObject processInternal(String operation, Map<String, String> parameters, boolean loggedIn) throws JSONException, ApiException;

    /**
     * Waits a second, then runs the action; failures are only logged.
     */
    public static void sleepThenRun(final Callable<?> action) {
        try {
            // This is the one-second delay that lets the HTTP answer go out before the action
            // runs.
            Thread.sleep(1000);
            action.call();
        } catch (InterruptedException ex) {
            // The interrupt flag is restored and the action is skipped.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOG.error("Can't run delayed API action", ex);
        }
    }

    /**
     * State of the communication with other devices, for bug reports.
     */
    public static JSONObject communicationDebug() throws JSONException {
        final JSONObject ret = new JSONObject();
        ret.put("running", CommunicationService.isRunning());
        ret.put("code", CommunicationService.getCode());
        // String.valueOf turns a missing peer into the text "null" rather than leaving the key
        // out.
        ret.put("myPeer", String.valueOf(CommunicationService.getMyPeer()));
        ret.put("externalIp", CommunicationService.getExternalIp());
        ret.put("publicTrackerEnabled", CommunicationService.isPublicTrackerEnabled());
        ret.put("upnpActive", CommunicationService.isUpnpActive());
        ret.put("upnpRouterIp", CommunicationService.getUpnpRouterIp());
        ret.put("devicesCount", CommunicationService.countDevices());
        final JSONArray peers = new JSONArray();
        for (final Object peer : CommunicationService.getVerifiedPeers()) {
            peers.put(String.valueOf(peer));
        }
        ret.put("verifiedPeers", peers);
        final JSONArray devices = new JSONArray();
        for (final Object device : CommunicationService.getDevices()) {
            devices.put(String.valueOf(device));
        }
        ret.put("devices", devices);
        return ret;
    }

    private static void checkLoggedIn(final boolean loggedIn, final String what) throws ApiException {
        if (!loggedIn) {
            throw new ApiException("Only admin can " + what, Type.FORBIDDEN);
        }
    }

    private static String getRequired(final Map<String, String> parameters, final String name) throws ApiException {
        final String value = parameters.get(name);
        // An empty value counts as missing.
        if (value == null || value.isEmpty()) {
            throw new ApiException("Missing parameter '" + name + "'", Type.BAD_REQUEST);
        }
        return value;
    }

    /**
     * The thread of the panel given by panelId ("audio" for the audio thread) or panelName, or the
     * fallback when neither is given.
     */
    private static ItemThread getItemThread(final Map<String, String> parameters, final ItemThread fallback) throws ApiException {
        final String id = parameters.get("panelId");
        final String name = parameters.get("panelName");
        final ItemThread thread;
        // panelId wins over panelName. "audio" matches in any case; any other id must be numeric.
        if (id != null && !id.isEmpty()) {
            thread = id.equalsIgnoreCase("audio") ? PlatformDependentFactory.getAudioItemThread()
                    : PlatformDependentFactory.getItemThread(Integer.parseInt(id));
        } else if (name != null && !name.isEmpty()) {
            thread = PlatformDependentFactory.getItemThread(name);
        } else {
            thread = fallback;
        }
        // This also covers an unknown id or name and a null fallback.
        if (thread == null) {
            throw new ApiException("Requested panel was not found", Type.NOT_FOUND);
        }
        return thread;
    }

    private static ItemThread getItemThread(final Map<String, String> parameters) throws ApiException {
        // Operations without a panel act on the main panel.
        return getItemThread(parameters, PlatformDependentFactory.getMainItemThread());
    }

    /**
     * Sets the playlist given by id ("playlist") or name ("playlistName"). Without a panel, an
     * audio playlist goes to the audio thread and any other to the main panel.
     */
    private static void setPlaylist(final Map<String, String> parameters) throws ApiException {
        final String id = parameters.get("playlist");
        final Playlist playlist;
        try {
            // The id wins over the name; "playlistName" is required only when "playlist" is absent
            // or empty.
            playlist = id != null && !id.isEmpty() ? PlaylistDao.getInstance().get(Long.parseLong(id))
                    : PlaylistDao.getInstance().getByName(getRequired(parameters, "playlistName"));
        } catch (SQLException ex) {
            throw new ApiException("Can't get playlist: " + ex, Type.INTERNAL_SERVER_ERROR);
        }
        if (playlist == null) {
            throw new ApiException("Requested playlist was not found", Type.NOT_FOUND);
        }
        // An explicit panelId or panelName overrides the music-type default.
        final ItemThread thread = getItemThread(parameters, playlist.getMusic() == MusicType.AUDIO
                ? PlatformDependentFactory.getAudioItemThread() : PlatformDependentFactory.getMainItemThread());
        // The playlist is set by the id of the loaded playlist, even when it was looked up by
        // name.
        thread.getCurrentPlaylistResolver().setPlaylist(playlist.getId());
    }

    /**
     * Shows one file ("file", relative to the content folder) for "length" seconds on a panel.
     */
    private static void showFile(final Map<String, String> parameters) throws ApiException {
        final ItemThread thread = getItemThread(parameters);
        final String fileName = getRequired(parameters, "file");
        // The length is in seconds.
        final int length = Integer.parseInt(getRequired(parameters, "length"));
        final Item item = new Item(null, fileName, ItemType.RANDOM, fileName);
        thread.getCurrentPlaylistResolver().setPlaylist(new SingleItemPlaylistWrapper(item, length, MusicType.VIDEO));
    }

    /**
     * Replaces the configuration with the base64 XML in "data"; an unchanged configuration is
     * skipped by RestoreService.
     */
    private static void importConfiguration(final Map<String, String> parameters) throws ApiException {
        // The "data" text is taken as UTF-8 bytes before base64 decoding.
        final byte[] data = Base64.decodeBase64(getRequired(parameters, "data").getBytes(StandardCharsets.UTF_8));
        // The screen layout is reloaded only when importFromXml returns true.
        if (RestoreService.importFromXml(new ByteArrayInputStream(data), ConfigImportType.DELETE)) {
            CurrentScreenLayoutResolver.forceReloadScheduledLayout();
        }
    }
}
