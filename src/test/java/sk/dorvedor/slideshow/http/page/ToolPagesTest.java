package sk.dorvedor.slideshow.http.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.webkit.WebView;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.AppAdminReceiver;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.FontUtils;

/**
 * The administrator's tool pages of the web interface, driven as a
 * logged-in browser does.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolPagesTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Client admin;

    private void start(final boolean slideshow) throws Exception {
        WebTestServer.start(storage.newFolder("storage"));
        if (slideshow) {
            WebTestServer.startSlideshow("a.jpg", "b.jpg");
        }
        admin = WebTestServer.login("admin", "admin");
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    /** The HTTPS listener answers with the certificate uploaded on the settings page. */
    @Test
    public void httpsCertificate() throws Exception {
        start(false);
        final File p12 = new File(storage.getRoot(), "web.p12");
        final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=signage.test", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "secret1", "-keypass", "secret1").redirectErrorStream(true).start();
        assertEquals(IOUtils.toString(keytool.getInputStream(), StandardCharsets.UTF_8), 0, keytool.waitFor());
        final byte[] certificate = FileUtils.readFileToByteArray(p12);

        // A wrong password is refused and the device certificate stays
        final byte[] before = FileUtils.readFileToByteArray(new File(FileConstants.CERTIFICATE_FILE));
        assertTrue(admin.upload("/certificate", "certificate", "web.p12", certificate, "certificatePassword", "wrong")
                .body.contains(Localization.getString("https_certificate_invalid")));
        assertEquals(before.length, new File(FileConstants.CERTIFICATE_FILE).length());

        assertTrue(admin.upload("/certificate", "certificate", "web.p12", certificate, "certificatePassword", "secret1")
                .body.contains(Localization.getString("https_certificate_saved")));
        assertTrue(admin.get("/settings").body.contains("CN=signage.test"));

        // After the restart the HTTPS listener presents it
        HttpServer.startServer(true);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", HttpServer.getInternalHttpsPort())) {
            socket.startHandshake();
            assertEquals("CN=signage.test",
                    ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
        }
    }

    /** An uploaded APK of another build is stored and handed to the package installer. */
    @Test
    public void appUpdate() throws Exception {
        start(false);
        final Context context = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(ContextHolder.CONTEXT, AppAdminReceiver.class));

        assertTrue(admin.upload("/update", "file", "slideshow.zip", new byte[10])
                .body.contains(Localization.getString("update_wrong_extension")));
        assertTrue(admin.upload("/update", "file", "slideshow.apk", new byte[10])
                .body.contains(Localization.getString("update_too_small")));

        final Reply updated = admin.upload("/update", "file", "slideshow.apk", apk("0123abc / 2030-01-01"));
        assertTrue(updated.body, updated.body.contains(Localization.getString("update_success")));
        assertTrue(new File(FileConstants.TEMP_PATH, "slideshow.apk").length() > 5_000_000);
        final List<PackageInstaller.SessionInfo> sessions =
                context.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(context.getPackageName(), sessions.get(0).getAppPackageName());
    }

    /** An APK-like zip of more than 5 MB whose git.properties names the given version. */
    private static byte[] apk(final String version) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            final byte[] noise = new byte[5_200_000];
            new Random(1).nextBytes(noise);
            zip.write(noise);
            zip.putNextEntry(new ZipEntry("git.properties"));
            final String[] parts = version.split(" / ");
            zip.write(("git.commit.id=" + parts[0] + "\ngit.build.time=" + parts[1] + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The SQL console runs a statement on the app's database and shows its result. */
    @Test
    public void sqlConsole() throws Exception {
        start(false);
        assertTrue(admin.get("/database").body.contains("KEY_ACTION"));
        final Reply users = admin.post("/database", "text", "SELECT username FROM user");
        assertTrue(users.body.contains("admin"));
        assertTrue(admin.post("/database", "text", "SELECT nothing FROM nowhere")
                .body.contains(Localization.getString("database_connect_error")));
    }

    /** A benchmark run shows a score for each benchmark and their sum as the total. */
    @Test
    public void benchmark() throws Exception {
        start(false);
        final Matcher rows = Pattern.compile("<td>([^<]+)</td><td class=\"right\">(\\d+)</td>")
                .matcher(admin.post("/benchmark").body);
        long sum = 0;
        final StringBuilder names = new StringBuilder();
        while (rows.find() && !"TOTAL".equals(rows.group(1))) {
            names.append(rows.group(1)).append(';');
            sum += Long.parseLong(rows.group(2));
        }
        assertEquals("Mathematical calculations;Database operations;File read & write;Graphic processing;Multithreading;",
                names.toString().replace("&amp;", "&"));
        assertEquals(sum, Long.parseLong(rows.group(2)));
    }

    /** An uploaded font is listed, offered to items and loads; it can be deleted again. */
    @Test
    public void fonts() throws Exception {
        start(false);
        final byte[] font = IOUtils.toByteArray(ToolPagesTest.class.getResourceAsStream("/fonts/AndroidClock.ttf"));
        assertTrue(admin.upload("/fonts", "font", "Clock.ttf", font).body.contains("<td>Clock.ttf</td>"));
        final String family = FontUtils.getAvailableFonts().get(FontUtils.getAvailableFonts().size() - 1);
        assertTrue(family.endsWith("Clock.ttf"));
        assertNotEquals(android.graphics.Typeface.DEFAULT, FontUtils.getTypeface(family));

        // A path out of the font folder is not deleted
        final File outside = new File(FileConstants.FONT_PATH, "../keep.ttf");
        FileUtils.writeByteArrayToFile(outside, font);
        admin.post("/fonts", "delete", "../keep.ttf");
        assertTrue(outside.exists());

        assertTrue(admin.post("/fonts", "delete", "Clock.ttf").body.contains(Localization.getString("fonts_list_empty")));
        assertFalse(FontUtils.getAvailableFonts().contains(family));
    }

    /**
     * A key mapped on the page acts on the screen; the page learns a key code from the next
     * key pressed at the device; a deleted mapping no longer acts.
     */
    @Test
    public void keyMapping() throws Exception {
        start(true);
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        UiLoop.until(() -> main.getLastFileName() != null, 30_000);

        // The next key pressed at the device answers the waiting page
        final ExecutorService browser = Executors.newSingleThreadExecutor();
        final Future<Reply> next = browser.submit(() -> admin.post("/ajax/getNextKeyCode"));
        UiLoop.until(() -> {
            press(KeyEvent.KEYCODE_J);
            return next.isDone();
        }, 15_000);
        assertEquals(KeyEvent.KEYCODE_J + ";J", next.get().body);
        browser.shutdown();

        UiLoop.call(() -> admin.post("/key_mapping", "keyCode", Integer.toString(KeyEvent.KEYCODE_J),
                "actionDown", "NEXT_ITEM", "actionUp", "", "propertyKey", "", "propertyValue", ""));
        assertEquals(KeyAction.Action.NEXT_ITEM, findKey(KeyEvent.KEYCODE_J).getActionDown());
        final String first = main.getLastFileName();
        press(KeyEvent.KEYCODE_J);
        UiLoop.until(() -> !first.equals(main.getLastFileName()), 15_000);

        UiLoop.call(() -> admin.post("/key_mapping", "delete", Integer.toString(KeyEvent.KEYCODE_J)));
        assertEquals(null, findKey(KeyEvent.KEYCODE_J));
        assertFalse(press(KeyEvent.KEYCODE_J));
    }

    private static boolean press(final int keyCode) {
        final boolean handled = ContextHolder.ACTIVITY.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ContextHolder.ACTIVITY.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return handled;
    }

    private static KeyAction findKey(final int keyCode) throws Exception {
        for (KeyAction action : KeyActionDao.getInstance().getAll()) {
            if (action.getKeyCode() == keyCode) {
                return action;
            }
        }
        return null;
    }

    /** Log levels set on the page apply to the loggers; the diagnostics pages answer. */
    @Test
    public void logsAndDiagnostics() throws Exception {
        start(true);
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        UiLoop.until(() -> main.getLastFileName() != null, 30_000);

        final Reply created = UiLoop.call(() -> admin.post("/log/config", "new-logger", "sk.dorvedor.slideshow.http",
                "new-level", "DEBUG"));
        assertTrue(created.body.contains("name=\"level-sk.dorvedor.slideshow.http\""));
        final Logger logger = (Logger) LoggerFactory.getLogger("sk.dorvedor.slideshow.http");
        assertEquals(Level.DEBUG, logger.getLevel());
        // An empty level makes the logger inherit again and drops it from the page
        assertFalse(UiLoop.call(() -> admin.post("/log/config", "level-sk.dorvedor.slideshow.http", ""))
                .body.contains("level-sk.dorvedor.slideshow.http"));
        assertEquals(null, logger.getLevel());

        assertTrue(UiLoop.call(() -> admin.get("/threads")).body.contains("NanoHttpd"));
        UiLoop.until(() -> {
            try {
                return admin.get("/statistic").body.contains(main.getLastFileName());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15_000);
        assertTrue(UiLoop.call(() -> admin.get("/logcat")).body.contains("<h2>Logcat</h2>"));
    }

    /** Every button of the remote-control page sends an action the API knows. */
    @Test
    public void remoteControl() throws Exception {
        start(true);
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        UiLoop.until(() -> main.getLastFileName() != null, 30_000);
        final Reply page = UiLoop.call(() -> admin.get("/remote_control"));
        final Matcher codes = Pattern.compile("/ajax/action\\?code=(\\w+)").matcher(page.body);
        int count = 0;
        while (codes.find()) {
            KeyAction.Action.valueOf(codes.group(1));
            count++;
        }
        assertEquals(11, count);

        final String first = main.getLastFileName();
        assertTrue(UiLoop.call(() -> admin.get("/ajax/action?code=NEXT_ITEM")).body.contains("\"success\":true"));
        UiLoop.until(() -> !first.equals(main.getLastFileName()), 15_000);
    }

    /**
     * The wallpaper helper draws the app's wallpaper image, centred on black, at the size
     * the launcher asks for and hands it to the WallpaperManager. (Robolectric's own WallpaperManager
     * shadow cannot load on SDK 35, so a small one records the call.)
     */
    @Test
    @Config(shadows = RecordingWallpaperManager.class)
    public void wallpaper() throws Exception {
        start(true);
        final Reply reply = UiLoop.call(() -> admin.get("/ajax/wallpaper"));
        assertTrue(reply.body, reply.body.contains(Localization.getString("set_wallpaper_success")));
        // 1600 x 600 from a 16:9 image: black bars left and right, the image in the middle
        assertEquals("1600x600 black=true image=true", RecordingWallpaperManager.set);
    }

    /** The WallpaperManager shadow: the launcher wants 1600 x 600; records the wallpaper set. */
    @Implements(WallpaperManager.class)
    public static class RecordingWallpaperManager {
        static String set;

        @Implementation
        protected static WallpaperManager getInstance(final Context context) {
            return Shadow.newInstanceOf(WallpaperManager.class);
        }

        @Implementation
        protected int getDesiredMinimumWidth() {
            return 1600;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return 600;
        }

        @Implementation
        protected void setBitmap(final Bitmap bitmap) {
            set = bitmap.getWidth() + "x" + bitmap.getHeight() + " black=" + (bitmap.getPixel(10, 300) == Color.BLACK)
                    + " image=" + (bitmap.getPixel(800, 300) != Color.BLACK);
        }
    }

    /**
     * The element picker opens the given address in an off-screen WebView, runs its parsing
     * script when the page has loaded and answers with the script's JSON; a load error is answered
     * as an error message. (Robolectric has no web engine: the test plays the page load and the
     * script's answer.)
     */
    @Test
    @Config(shadows = LoadingWebView.class)
    public void webPageElementPicker() throws Exception {
        start(true);
        final ExecutorService browser = Executors.newSingleThreadExecutor();
        Future<Reply> reply = browser.submit(() -> admin.get("/ajax/webpageParser?url=http%3A%2F%2F127.0.0.1%2Fform"));
        UiLoop.until(() -> LoadingWebView.last != null, 15_000);
        final LoadingWebView form = LoadingWebView.last;
        assertEquals("http://127.0.0.1/form", form.getLastLoadedUrl());
        form.getWebViewClient().onPageFinished(form.real, "http://127.0.0.1/form");
        assertTrue(form.getLastEvaluatedJavascript().contains("document.querySelectorAll('form input, form button')"));
        form.getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"{\\\"buttons\\\":[{\\\"name\\\":\\\"go\\\"}],\\\"inputs\\\":[]}\"");
        UiLoop.until(reply::isDone, 15_000);
        assertEquals("{\"buttons\":[{\"name\":\"go\"}],\"inputs\":[]}", reply.get().body);
        UiLoop.until(form::wasDestroyCalled, 5_000);

        LoadingWebView.last = null;
        reply = browser.submit(() -> admin.get("/ajax/webpageParser?url=http%3A%2F%2F127.0.0.1%3A9%2F"));
        UiLoop.until(() -> LoadingWebView.last != null, 15_000);
        final LoadingWebView failing = LoadingWebView.last;
        failing.getWebViewClient().onReceivedError(failing.real, -2, "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1:9/");
        UiLoop.until(reply::isDone, 15_000);
        assertEquals("{\"errorMessage\": \"error: net::ERR_CONNECTION_REFUSED\"}", reply.get().body);
        browser.shutdown();
    }

    /** The WebView shadow, remembering the last WebView that loaded a page. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        static volatile LoadingWebView last;
        @RealObject
        WebView real;

        @Override
        @Implementation
        protected void loadUrl(final String url) {
            super.loadUrl(url);
            last = this;
        }
    }
}
