package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * The low-port redirect and the other steps that need root, on a device without it (here: su
 * cannot read /system), with the default ports: web 80, HTTPS 443, FTP 21. The services then listen
 * on their internal ports with nothing redirected and the pages give the ports that answer; the
 * root-only requests (reboot page, device owner, a root command in the shell console) are refused
 * with the pages' own messages while the app plays on. The reboot request itself is not sent: it
 * runs "sync;reboot" through sh, which could reboot a host where the test runs as root.
 */
@RunWith(RobolectricTestRunner.class)
public class RootOnlyStepsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false)
            .readTimeout(30, TimeUnit.SECONDS).build();

    @After
    public void stop() {
        WebService.stop();
        HttpServer.stopServer();
        DatabaseManager.closeDatabase();
    }

    @Test(timeout = 90000)
    public void lowPortsAndRootOnlyStepsFailCleanlyWithoutRoot() throws Exception {
        Screen.start(folder.newFolder("storage"), "a.jpg");
        assertFalse("the app can use root on this machine", Shell.isRootEnabled());

        // Low ports: each service listens on its internal port and says so; nothing is redirected
        final int http = HttpServer.getInternalHttpPort();
        assertTrue(http >= 8080);
        assertEquals(":" + http, HttpServer.getActualHttpPort());
        assertTrue(HttpServer.getInternalHttpsPort() >= 8443);
        assertEquals(":" + HttpServer.getInternalHttpsPort(), HttpServer.getActualHttpsPort());
        final String ftp = WebService.getActualFtpPort();
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(ftp.substring(1)))) {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            assertTrue(reader.readLine().startsWith("220"));
        }
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 80).close());
        assertTrue(get("/upload").contains(ftp + "'>"));
        assertTrue(get("/settings").contains(HttpServer.getActualHttpsPort() + "<br>"));

        // Root-only steps: refused with the pages' messages
        final String notRooted = Localization.getString("not_rooted_warning");
        assertTrue(get("/reboot").contains(notRooted));
        final String deviceOwner = get("/device_owner");
        assertTrue(deviceOwner.contains(notRooted));
        assertTrue(deviceOwner.contains("name=\"deviceOwnerSet\" value=\"true\" class=\"button\" disabled"));
        // Asked anyway, the root shell's "dpm set-device-owner" fails and the page and the API say so
        final String forced = post("/device_owner", "deviceOwnerSet", "true");
        assertTrue(forced, forced.contains("<div class=\"errorBubble\">"));
        final JSONObject api = new JSONObject(UiLoop.call(() -> body(request("/ajax/deviceowner/deviceownerset"), 500)));
        assertEquals("INTERNAL_SERVER_ERROR", api.getString("errorCode"));
        assertFalse(new JSONObject(get("/ajax/deviceinfo")).getJSONObject("result").getBoolean("rooted"));
        // The shell console runs its command in sh: the screen capture the app runs as root fails, shown
        final String shell = post("/shell", "text", "/system/bin/screencap -p /dev/null");
        assertTrue(shell, shell.contains("not found") && shell.contains("Exit code: 127"));

        // The app plays on
        final String playing = PlatformDependentFactory.getMainItemThread().getLastFileName();
        assertNotNull(playing);
        assertTrue(get("/").contains(playing));
        assertFalse(ContextHolder.ACTIVITY.isFinishing());
    }

    private Request.Builder request(final String path) {
        return new Request.Builder().url("http://127.0.0.1:" + HttpServer.getInternalHttpPort() + path)
                .header("Authorization", Credentials.basic("admin", "admin"));
    }

    private String get(final String path) throws Exception {
        return UiLoop.call(() -> body(request(path), 200));
    }

    private String post(final String path, final String name, final String value) throws Exception {
        return UiLoop.call(() -> body(request(path).post(new FormBody.Builder().add(name, value).build()), 200));
    }

    private String body(final Request.Builder request, final int status) throws Exception {
        try (Response response = browser.newCall(request.build()).execute()) {
            final String body = response.body().string();
            assertEquals(body, status, response.code());
            return body;
        }
    }
}
