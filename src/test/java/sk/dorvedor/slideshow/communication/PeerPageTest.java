package sk.dorvedor.slideshow.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.http.Authenticator;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Peer devices from the /communication page: this device (A: the app with its web server and a screen
 * playing a red picture) asks the other device of its group (B: a peer link started beside it as
 * in {@link PeerDevicesTest}) for a screenshot, and opens B's web interface through the peer tunnel.
 * Both live in one JVM, so B answers with the app's ApiService and web server; what is proved is the
 * way through the peer link (IPv8 request, session stream, tunnel). Run only in a network namespace
 * with nothing but loopback (tools/test.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class PeerPageTest {

    private static final String CODE = "lobby-screens-2024";
    private static final String NOBODY = "00000000000000000000000000000000000000ff";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false)
            .readTimeout(30, TimeUnit.SECONDS).build();
    private PeerDevicesTest.Device deviceB;
    private String midB;
    private String session;
    private String page;

    @Before
    public void startBothDevices() throws Exception {
        WebTestServer.start(temp.getRoot());
        final Bitmap red = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(FileConstants.CONTENT_PATH, "red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WebTestServer.startSlideshow();
        UiLoop.until(() -> "red.png".equals(PlatformDependentFactory.getMainItemThread().getLastFileName()), 30_000);
        session = WebTestServer.anonymous().post("/login", "username", "admin", "password", "admin")
                .header("Set-Cookie").split(";")[0];

        IPv8.LAZY_SODIUM_INSTANCE = new LazySodiumAndroid(new SodiumAndroid());
        deviceB = new PeerDevicesTest.Device(CODE);
        midB = deviceB.ipv8.getDeviceMid();
        SystemSettings.setPrivateKey("");
        UserSettings.COMMUNICATION_SERVER_CODE.setValue(CODE);
        CommunicationService.start();
        UiLoop.until(() -> CommunicationService.countDevices() == 1 && deviceB.ipv8.getDeviceCount() == 1, 10_000);
        page = text(send(onA("/communication")), 200);
    }

    @After
    public void stopBothDevices() {
        TunnelHttpServer.stopServer();
        CommunicationService.stop();
        if (deviceB != null) {
            deviceB.stop();
        }
        WebTestServer.stop();
    }

    @Test(timeout = 60000)
    public void otherDeviceAnswersScreenshotRequestWithImageOfItsScreen() throws Exception {
        final String link = "/communication/screenshot?deviceMid=" + midB;
        assertTrue(page, page.contains("href=\"" + link + "\""));

        final byte[] jpeg;
        try (Response response = send(onA(link))) {
            assertEquals(200, response.code());
            assertEquals("image/jpeg", response.header("Content-Type"));
            jpeg = response.body().bytes();
        }
        final Bitmap screenshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(screenshot);
        final View screen = ContextHolder.ACTIVITY.getLayout();
        assertEquals(screen.getWidth(), screenshot.getWidth());
        assertEquals(screen.getHeight(), screenshot.getHeight());
        final int center = screenshot.getPixel(screenshot.getWidth() / 2, screenshot.getHeight() / 2);
        assertTrue(Integer.toHexString(center), Color.red(center) > 200 && Color.green(center) < 60 && Color.blue(center) < 60);

        // A device that is not in the group gives no picture, at once
        text(send(onA("/communication/screenshot?deviceMid=" + NOBODY)), 500);
    }

    @Test(timeout = 60000)
    public void otherDevicesWebInterfaceComesBackThroughTunnel() throws Exception {
        assertTrue(page, page.contains("action=\"/communication/tunnel\""));
        assertTrue(page, page.contains("name=\"deviceMid\" value=\"" + midB + "\"/></form>"));
        final String tunnel = openTunnel(midB);

        // Through the tunnel the request is a remote one that needs a login of its own
        final Response anonymous = send(new Request.Builder().url(tunnel + "/"));
        assertEquals(303, anonymous.code());
        assertEquals("/login?redirect=%2F", anonymous.header("Location"));
        assertEquals(303, send(new Request.Builder().url(tunnel + "/").header("Cookie", session)).code());
        final String tunnelSession = send(new Request.Builder().url(tunnel + "/login")
                .post(new FormBody.Builder().add("username", "admin").add("password", "admin").build()))
                .header("Set-Cookie").split(";")[0];
        assertTrue(tunnelSession.startsWith(Authenticator.TUNNEL_COOKIE_NAME + "="));
        final String dashboard = text(send(new Request.Builder().url(tunnel + "/").header("Cookie", tunnelSession)), 200);
        assertTrue(dashboard.contains("<i>(tunneled)</i>"));
        assertTrue(dashboard.contains("<td>red.png </td>"));

        // A tunnel to a device that is not in the group closes each connection unanswered
        final String nowhere = openTunnel(NOBODY);
        final ExecutionException unanswered = assertThrows(ExecutionException.class,
                () -> send(new Request.Builder().url(nowhere + "/")).close());
        assertTrue(unanswered.getCause() instanceof IOException);

        // Once the device can't be reached, each connection is closed at once, the ninth too
        deviceB.stop();
        final String lost = openTunnel(midB);
        for (int i = 0; i < 9; i++) {
            assertThrows(ExecutionException.class, () -> send(new Request.Builder().url(lost + "/")).close());
        }
    }

    /**
     * Posts the page's tunnel form for the device.
     *
     * @return address of the tunnel on this machine
     */
    private String openTunnel(final String deviceMid) throws Exception {
        try (Response response = send(onA("/communication/tunnel").post(new FormBody.Builder().add("deviceMid", deviceMid).build()))) {
            assertEquals(303, response.code());
            // The page sends the browser to the device's network address, which Robolectric lacks
            final String location = response.header("Location");
            return "http://127.0.0.1" + location.substring(location.lastIndexOf(':'));
        }
    }

    private Request.Builder onA(final String path) {
        return new Request.Builder().url("http://127.0.0.1:" + HttpServer.getInternalHttpPort() + path).header("Cookie", session);
    }

    /**
     * Sends the request from a thread of its own while the main looper runs.
     */
    private Response send(final Request.Builder request) throws Exception {
        return UiLoop.call(() -> browser.newCall(request.build()).execute());
    }

    private static String text(final Response response, final int status) throws IOException {
        try (Response closing = response) {
            final String body = closing.body().string();
            assertEquals(body, status, closing.code());
            return body;
        }
    }
}
