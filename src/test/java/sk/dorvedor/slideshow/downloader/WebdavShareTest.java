package sk.dorvedor.slideshow.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.Authenticator;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The app's read-only WebDAV share of its content folder (/webdav), which "synchronize
 * files" on the communication page hands to other devices, pulled by {@link WebdavCloudGrabber}
 * through {@link FileGrabber} as the receiving device's "synchronize" command does. Both devices
 * are this JVM, so the pulled folder lands in another folder of the same content folder.
 */
@RunWith(RobolectricTestRunner.class)
public class WebdavShareTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File content;
    private String share;

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        UserSettings.COMMUNICATION_SERVER_CODE.setValue("lobby-screens-2024");
        content = new File(FileConstants.CONTENT_PATH);
        // The URL CommunicationPage builds, for this device's address
        share = "webdav://http://__SYSTEM_USER__:" + Authenticator.getSystemUserPassword() + "@127.0.0.1"
                + HttpServer.getActualHttpPort() + "/webdav";
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void otherDeviceSynchronizesSharedFolderWithSubfolder() throws Exception {
        write(new File(content, "lobby/a b.jpg"), "poster");
        write(new File(content, "lobby/menu/today.png"), "menu");
        write(new File(content, "copy/old.jpg"), "old");

        final DownloadStatistics first = FileGrabber.downloadFile(share + "/lobby", "copy", true, "POST", null,
                DownloadStatistics.StartMethod.API);
        assertEquals(2, first.getFilesDownloaded());
        assertEquals("poster", read(new File(content, "copy/a b.jpg")));
        assertEquals("menu", read(new File(content, "copy/menu/today.png")));
        assertFalse(new File(content, "copy/old.jpg").exists());

        // Unchanged files (same size, not newer) are not fetched again; a changed one is
        write(new File(content, "lobby/menu/today.png"), "new menu");
        final DownloadStatistics second = FileGrabber.downloadFile(share + "/lobby", "copy", true, "POST", null,
                DownloadStatistics.StartMethod.API);
        assertEquals(1, second.getFilesDownloaded());
        assertEquals("new menu", read(new File(content, "copy/menu/today.png")));
    }

    @Test
    public void wrongPasswordAndPathsOutsideContentAreRefused() throws Exception {
        write(new File(content, "a.jpg"), "a");
        assertEquals(401, WebTestServer.basic(Authenticator.SYSTEM_USER, "wrong").get("/webdav/a.jpg").code);
        assertEquals(1, FileGrabber.downloadFile(share.replace("__SYSTEM_USER__:", "__SYSTEM_USER__:x"), "copy", true,
                "POST", null, DownloadStatistics.StartMethod.API).getFilesFailed());

        // settings.xml lies beside the content folder: neither listed nor served
        assertTrue(new File(FileConstants.SETTINGS_PATH).isFile());
        final WebTestServer.Client system = WebTestServer.basic(Authenticator.SYSTEM_USER, Authenticator.getSystemUserPassword());
        assertEquals(200, system.get("/webdav/a.jpg").code);
        assertEquals(404, system.get("/webdav/..%2Fsettings.xml").code);
        assertEquals(1, FileGrabber.downloadFile(share + "/..%2F", "copy", true, "POST", null,
                DownloadStatistics.StartMethod.API).getFilesFailed());
        assertFalse(new File(content, "copy/settings.xml").exists());
    }

    private static void write(final File file, final String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
