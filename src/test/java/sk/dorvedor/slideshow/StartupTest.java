package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.HttpServer;

/**
 * The start as a device does it: StartupActivity through the first-start settings to a playing
 * SlideshowActivity, with the web server answering.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsThroughWelcomeScreenToPlayingSlideshowWithWebServer() throws Exception {
        // The test expects the app to read its content from slideshow/slideshow and its settings
        // from slideshow/settings.xml, both below the storage folder.
        final File storage = folder.newFolder("storage");
        final File content = new File(storage, "slideshow/slideshow");
        content.mkdirs();
        Files.copy(StartupTest.class.getResourceAsStream("/sample-data/sample-image-1.jpg"),
                new File(content, "picture.jpg").toPath());
        final int port;
        // Port 0 makes the OS pick a free port. The socket is closed again so the app can bind
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // This is java.util.Properties XML. Only http_port is set, so the web server is asserted
        // to use the port chosen above.
        Files.writeString(new File(storage, "slideshow/settings.xml").toPath(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                        + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                        + "<properties><entry key=\"http_port\">" + port + "</entry></properties>\n");

        // Waits up to 60 s for a SlideshowActivity to exist and for the main item thread to have
        // shown picture.jpg. The thread is looked up only once that activity exists.
        final List<Activity> live = AppHost.start(storage, 60_000, activities -> {
            final ItemThread main = activities.stream().anyMatch(SlideshowActivity.class::isInstance)
                    ? PlatformDependentFactory.getMainItemThread() : null;
            return main != null && "picture.jpg".equals(main.getLastFileName());
        });

        assertTrue(live.stream().anyMatch(SlideshowActivity.class::isInstance));
        assertEquals("picture.jpg", PlatformDependentFactory.getMainItemThread().getLastFileName());
        assertEquals(port, HttpServer.getInternalHttpPort());
        final URL dashboard = new URL("http://127.0.0.1:" + port + "/");
        // Without credentials the dashboard must answer 401. With admin:admin sent as Basic
        // authorization it must answer 200.
        assertEquals(401, ((HttpURLConnection) dashboard.openConnection()).getResponseCode());
        final HttpURLConnection connection = (HttpURLConnection) dashboard.openConnection();
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("Default layout"));
        }
    }
}
