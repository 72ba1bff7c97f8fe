package sk.dorvedor.slideshow.http.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * The screenshot page and its image, the about software / HDMI pages (about hardware
 * is in DevicesTest), and the bug reporter page, whose report goes to a fixed outside server: that
 * request is caught in the app's HTTP client ({@link CapturingHttpUtils}) and never sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfoPagesTest.CapturingHttpUtils.class, instrumentedPackages = "sk.dorvedor.slideshow.utils.HttpUtils")
public class InfoPagesTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Client admin;

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        WebTestServer.startSlideshow("a.jpg");
        admin = WebTestServer.login("admin", "admin");
        UiLoop.until(() -> "a.jpg".equals(PlatformDependentFactory.getMainItemThread().getLastFileName()), 30_000);
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void screenshotPageServesTheCurrentScreen() throws Exception {
        assertTrue(UiLoop.call(() -> admin.get("/screenshot")).body.contains("<img src='/screenshot.jpg?t="));

        final HttpURLConnection image = (HttpURLConnection) new URL("http://127.0.0.1:"
                + HttpServer.getInternalHttpPort() + "/screenshot.jpg?t=1").openConnection();
        image.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        final byte[] jpeg = UiLoop.call(() -> {
            try (InputStream in = image.getInputStream()) {
                return IOUtils.toByteArray(in);
            }
        });
        assertEquals("image/jpeg", image.getContentType());
        final Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(ContextHolder.ACTIVITY.getLayout().getWidth(), shot.getWidth());
        assertEquals(ContextHolder.ACTIVITY.getLayout().getHeight(), shot.getHeight());
        // the blue sample image fitted to the width of the screen, black above it
        assertEquals(Color.BLACK, shot.getPixel(5, 5));
        final int pixel = shot.getPixel(shot.getWidth() - 20, shot.getHeight() * 2 / 3);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > Color.red(pixel) + 40);
    }

    @Test
    public void aboutPagesDescribeSoftwareAndHdmiInput() throws Exception {
        final String software = UiLoop.call(() -> admin.get("/about_software")).body;
        assertTrue(software, software.contains(BuildInfo.VERSION));

        // no Realtek HDMI input here: the page says so; a plain user does not get the page
        final String hdmi = UiLoop.call(() -> admin.get("/about_hdmi")).body;
        assertTrue(hdmi, hdmi.contains("HDMI input by Realtek not found on this device"));
        AccessUserDao.getInstance().create(new AccessUser("Viewer", "viewer",
                ShaPasswordEncryptor.INSTANCE.encrypt("secret"), UserRole.USER));
        final String refused = UiLoop.call(() -> WebTestServer.login("viewer", "secret").get("/about_hdmi")).body;
        assertFalse(refused.contains("HDMI input by Realtek"));
        assertTrue(refused.contains(Localization.getString("page_not_found")));
    }

    @Test
    public void reporterSendsDiagnosticZipWithTheMessage() throws Exception {
        assertTrue(UiLoop.call(() -> admin.get("/reporter")).body.contains("name='message'"));
        final String sent = UiLoop.call(() -> admin.post("/reporter", "email", "ops@example.com", "message", "Screen flickers")).body;
        assertTrue(sent, sent.contains(Localization.getString("report_sent")));

        assertEquals(1, CapturingHttpUtils.SENT.size());
        assertEquals("https://problem-reports.example/report-problem.php", CapturingHttpUtils.SENT.get(0).url().toString());
        final byte[] bytes = CapturingHttpUtils.BODIES.get(0);
        final String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("name=\"email\"\r\nContent-Length: 15\r\n\r\nops@example.com"));
        assertTrue(text.contains("name=\"version\"\r\nContent-Length: " + BuildInfo.VERSION.length() + "\r\n\r\n" + BuildInfo.VERSION));

        final Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes, text.indexOf("PK\u0003\u0004"), bytes.length))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), IOUtils.toByteArray(zip));
            }
        }
        assertEquals("Email: ops@example.com\n\nMessage: Screen flickers\n", new String(entries.get("message.txt"), StandardCharsets.UTF_8));
        assertNotNull(BitmapFactory.decodeByteArray(entries.get("screenshot.jpg"), 0, entries.get("screenshot.jpg").length));
        assertTrue(new String(entries.get("software.html"), StandardCharsets.UTF_8).contains(BuildInfo.VERSION));
        assertTrue(new String(entries.get("configuration.xml"), StandardCharsets.UTF_8).contains("<"));
    }

    /**
     * The app's HTTP client, answering each request with 200 at once and keeping it, so nothing
     * leaves the machine.
     */
    @Implements(value = HttpUtils.class, isInAndroidSdk = false)
    public static class CapturingHttpUtils {

        static final List<Request> SENT = new ArrayList<>();
        static final List<byte[]> BODIES = new ArrayList<>();

        @Implementation
        protected static OkHttpClient getDefaultSlowClient() {
            return new OkHttpClient.Builder().addInterceptor(chain -> {
                SENT.add(chain.request());
                final Buffer body = new Buffer();
                chain.request().body().writeTo(body);
                BODIES.add(body.readByteArray());
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create("", null)).build();
            }).build();
        }
    }
}
