package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.config.BackupService;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The /ajax/&lt;operation&gt; API of ApiService and ApiServiceImpl as another program calls it, on a
 * playing slideshow: what each operation changes or answers, and the error answers of bad calls.
 * (Volume, pause/resume, playlist set/clear and their errors are in ApiServiceTest, osc/last in
 * OscServiceTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ApiOperationsTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Client admin;

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        WebTestServer.startSlideshow("a.jpg", "b.jpg");
        admin = WebTestServer.login("admin", "admin");
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void operationsChangeWhatPlays() throws Exception {
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        UiLoop.until(() -> main.getLastFileName() != null, 30_000);
        final String first = main.getLastFileName();
        result(get("/ajax/next"));
        UiLoop.until(() -> !first.equals(main.getLastFileName()), 15_000);

        result(get("/ajax/action?code=PAUSE"));
        assertTrue(main.isPaused());
        result(get("/ajax/action?code=RESUME"));
        assertFalse(main.isPaused());

        final boolean fullscreen = ContextHolder.ACTIVITY.isFullscreen();
        result(get("/ajax/fullscreen/toggle"));
        UiLoop.until(() -> ContextHolder.ACTIVITY.isFullscreen() != fullscreen, 5_000);

        // The web page's GET /ajax/showfile is answered by Responder; this is the API's form.
        result(get("/ajax/showFile?file=b.jpg&length=5"));
        assertEquals("b.jpg", main.getCurrentPlaylistResolver().getCurrentPlaylist().getName());

        result(get("/ajax/screencheck"));
        UiLoop.until(() -> "Screen check".equals(ItemCounter.getLastItem()), 15_000);

        result(get("/ajax/audio/next"));

        // A configuration exported elsewhere replaces the settings
        UserSettings.DEVICE_NAME.setValue("Lobby");
        final byte[] xml = BackupService.exportToXml(Collections.singletonMap("settings", "true"), "test");
        UserSettings.DEVICE_NAME.setValue("Other");
        result(UiLoop.call(() -> admin.post("/ajax/configuration/import", "data", Base64.getEncoder().encodeToString(xml))));
        assertEquals("Lobby", result(get("/ajax/deviceinfo")).getString("deviceName"));

        CurrentScreenLayoutResolver.setScreenLayout(CurrentScreenLayoutResolver.getCurrentLayoutDirect().getId());
        assertTrue(CurrentScreenLayoutResolver.isSetScreenLayout());
        result(get("/ajax/layout/clear"));
        assertFalse(CurrentScreenLayoutResolver.isSetScreenLayout());
    }

    @Test
    public void operationsAnswerWithDeviceState() throws Exception {
        final JSONObject info = result(get("/ajax/deviceinfo"));
        assertEquals(UserSettings.DEVICE_NAME.getString(), info.getString("deviceName"));
        assertEquals("Default layout", info.getString("currentScreenLayout"));
        assertEquals(BuildInfo.VERSION, info.getString("softwareVersion"));
        assertEquals(VolumeManager.getCurrentVolumePercentage(), info.getInt("currentVolume"));
        assertEquals(3, result(get("/ajax/deviceinfo?partial=true")).length());

        final JSONObject zones = result(get("/ajax/zones"));
        assertTrue(zones.has("1"));
        assertTrue(zones.has("audio"));

        final byte[] jpeg = Base64.getDecoder().decode(result(get("/ajax/screenshot")).getString("data"));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        final byte[] zip = Base64.getDecoder().decode(result(get("/ajax/bugreportdata")).getString("data"));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertTrue(in.getNextEntry() != null);
        }

        assertTrue(result(get("/ajax/usagestats")).has("stats"));
        assertEquals(0, result(get("/ajax/facedetection/last")).getInt("facesCount"));
        assertEquals(0, result(get("/ajax/facedetection/statistics?fromIndex=0&toIndex=5&type=average")).getInt("facesCount"));
        result(get("/ajax/beep"));

        // A synchronization runs in the background and is listed once done
        final String url;
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + socket.getLocalPort() + "/files.zip";
        }
        result(get("/ajax/synchronize?url=" + url));
        UiLoop.until(() -> {
            try {
                return result(get("/ajax/synchronize/last")).getJSONArray("lastStatistics").length() == 1;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, 15_000);
        final JSONObject sync = result(get("/ajax/synchronize/last")).getJSONArray("lastStatistics").getJSONObject(0);
        assertEquals(url, sync.getString("source"));
        assertEquals("API", sync.getString("startMethod"));
    }

    @Test
    public void badCallsGetErrorAnswers() throws Exception {
        assertError(get("/ajax/action"), 400, "BAD_REQUEST", "Missing parameter 'code'");
        assertError(get("/ajax/showFile?file=b.jpg"), 400, "BAD_REQUEST", "Missing parameter 'length'");
        assertError(get("/ajax/next?panelId=99"), 404, "NOT_FOUND", "Requested panel was not found");
        assertError(get("/ajax/pause?panelName=nowhere"), 404, "NOT_FOUND", "Requested panel was not found");
        assertError(get("/ajax/synchronize"), 400, "BAD_REQUEST", "Missing parameter 'url'");
        assertError(get("/ajax/sendserial"), 400, "BAD_REQUEST", "Either text or base64 has to be set");
        assertError(get("/ajax/sendserial?hex=zz"), 400, "BAD_REQUEST",
                "Invalid HEX data: Illegal hexadecimal character z at index 0");
        // No serial adapter is attached
        assertError(get("/ajax/sendserial?text=on"), 500, "INTERNAL_SERVER_ERROR", "Unsuccessful serial data write");
        assertError(get("/ajax/configuration/import"), 400, "BAD_REQUEST", "Missing parameter 'data'");
        assertError(get("/ajax/facedetection/lastimage"), 500, "INTERNAL_SERVER_ERROR",
                "Got no image from face detection service, please check if it is running");

        AccessUserDao.getInstance().create(new AccessUser("Editor", "editor",
                ShaPasswordEncryptor.INSTANCE.encrypt("secret"), UserRole.EDITOR));
        final Client editor = WebTestServer.login("editor", "secret");
        assertError(editor.get("/ajax/synchronize?url=http://127.0.0.1/x.zip"), 403, "FORBIDDEN", "Only admin can call synchronize");
        assertError(editor.get("/ajax/sendserial?text=on"), 403, "FORBIDDEN", "Only admin can send serial data");
        assertError(editor.get("/ajax/usagestats"), 403, "FORBIDDEN", "Only admin can check usage stats");
        assertError(editor.get("/ajax/deviceowner/locktaskstart"), 403, "FORBIDDEN", "Only admin can manage DeviceOwner");
        assertError(editor.get("/ajax/facedetection/restart"), 403, "FORBIDDEN", "Only admin can restart face detection service");
        assertError(editor.post("/ajax/configuration/import", "data", "AAAA"), 403, "FORBIDDEN", "Only admin can import configuration");
        assertError(editor.post("/ajax/reload"), 403, "FORBIDDEN", "Only admin can reload the application");
    }

    private Reply get(final String path) throws Exception {
        return UiLoop.call(() -> admin.get(path));
    }

    private static JSONObject result(final Reply reply) throws Exception {
        assertEquals(reply.body, 200, reply.code);
        final JSONObject json = new JSONObject(reply.body);
        assertTrue(json.getBoolean("success"));
        return json.optJSONObject("result");
    }

    private static void assertError(final Reply reply, final int status, final String code, final String message)
            throws Exception {
        assertEquals(reply.body, status, reply.code);
        final JSONObject json = new JSONObject(reply.body);
        assertFalse(json.getBoolean("success"));
        assertEquals(code, json.getString("errorCode"));
        assertEquals(message, json.getString("errorMessage"));
    }
}
