package sk.dorvedor.slideshow.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.LoopbackHttpServer;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.utils.CryptUtils;

/**
 * SFTP grabber: a grabber entry "sftp://user:encrypted-password@host:port/folder" (as the grabber
 * form stores it) synchronizes a folder of an SFTP server (in-JVM Apache MINA sshd on loopback)
 * into the content folder through {@link FileGrabber}.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpGrabberTest {

    /** SftpCloudGrabber fixes its temp file in the storage of its first run: the tests share one storage. */
    private static File storage;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SshServer sshd;
    private File show;
    private File lobby;

    @BeforeClass
    public static void createStorage() throws Exception {
        storage = Files.createTempDirectory("sftp-grabber").toFile();
    }

    @AfterClass
    public static void deleteStorage() throws Exception {
        FileUtils.deleteDirectory(storage);
    }

    @Before
    public void setUp() throws Exception {
        TempStorage.use(storage);
        new File(FileConstants.DATABASE_FILE).delete();
        DatabaseManager.loadDatabase();
        lobby = new File(FileConstants.CONTENT_PATH, "lobby");
        FileUtils.deleteDirectory(lobby);
        lobby.mkdirs();
        final File root = temp.newFolder("server");
        show = new File(root, "show");
        show.mkdirs();

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "player".equals(user) && "secret".equals(password));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
    }

    @After
    public void tearDown() throws Exception {
        sshd.stop(true);
        DatabaseManager.closeDatabase();
    }

    /** The source as the grabber form stores it, the password encrypted. */
    private String url(final String password, final String folder) {
        return "sftp://player:" + CryptUtils.encryptPasswordWithHashBase64(password) + "@127.0.0.1:" + sshd.getPort() + "/" + folder;
    }

    private long addGrabber(final boolean clearFolder) throws Exception {
        GrabberDao.getInstance().create(new GrabberData(url("secret", "show"), "lobby", clearFolder));
        return GrabberDao.getInstance().getAll().get(0).getId();
    }

    private void updateGrabber(final long id, final String url, final boolean clearFolder) throws Exception {
        GrabberDao.getInstance().update(new GrabberData(id, url, "lobby", clearFolder));
    }

    @Test
    public void scheduledRunCopiesServerFolderWithSubfoldersAndUnpacksZips() throws Exception {
        write(new File(show, "welcome.jpg"), "welcome");
        new File(show, "menu").mkdir();
        write(new File(show, "menu/today.png"), "today");
        Files.write(new File(show, "pack.zip").toPath(), LoopbackHttpServer.zip("news.jpg", "news"));
        write(new File(show, "tool.exe"), "not played");
        addGrabber(false);

        new FileGrabber().run();

        assertEquals("welcome", read(new File(lobby, "welcome.jpg")));
        assertEquals("today", read(new File(lobby, "menu/today.png")));
        assertEquals("news", read(new File(lobby, "news.jpg")));
        assertFalse(new File(lobby, "pack.zip").exists());
        assertFalse("unsupported file types are left on the server", new File(lobby, "tool.exe").exists());
        final DownloadStatistics statistics = FileGrabber.getLastStatistics().get(0);
        assertEquals(3, statistics.getFilesDownloaded());
        assertEquals(0, statistics.getFilesFailed());
        assertEquals(DownloadStatistics.StartMethod.SCHEDULER, statistics.getStartMethod());
        waitForNoSessions();
    }

    @Test
    public void laterRunsFollowTheServerAndFailuresKeepContent() throws Exception {
        write(new File(show, "welcome.jpg"), "welcome");
        write(new File(show, "board.jpg"), "board 1");
        write(new File(show, "gone.jpg"), "gone");
        final long id = addGrabber(true);
        assertEquals(3, FileGrabber.runOne(id).getFilesDownloaded());

        // unchanged files are not downloaded again, a changed one is, one removed on the server is
        // removed locally when the entry clears its folder
        write(new File(show, "board.jpg"), "board 22");
        new File(show, "gone.jpg").delete();
        DownloadStatistics statistics = FileGrabber.runOne(id);
        assertEquals(1, statistics.getFilesNotChanged());
        assertEquals(1, statistics.getFilesDownloaded());
        assertEquals("board 22", read(new File(lobby, "board.jpg")));
        assertFalse(new File(lobby, "gone.jpg").exists());
        // without clearing, local files stay
        write(new File(lobby, "local.jpg"), "local");
        updateGrabber(id, url("secret", "show"), false);
        assertEquals(2, FileGrabber.runOne(id).getFilesNotChanged());
        assertTrue(new File(lobby, "local.jpg").exists());

        // a missing server folder and a wrong password fail and leave the content as it is
        updateGrabber(id, url("secret", "missing"), true);
        statistics = FileGrabber.runOne(id);
        assertEquals(1, statistics.getFilesFailed());
        assertEquals(0, statistics.getFilesDownloaded());
        assertTrue(new File(lobby, "local.jpg").exists());
        updateGrabber(id, url("wrong", "show"), true);
        write(new File(show, "board.jpg"), "board 333");
        statistics = FileGrabber.runOne(id);
        assertEquals(1, statistics.getFilesFailed());
        assertEquals("board 22", read(new File(lobby, "board.jpg")));
        assertTrue(new File(lobby, "local.jpg").exists());
        waitForNoSessions();
    }

    @Test
    public void setupCsvGivesPlayWindowsSkipsExpiredFilesAndCanRefuseTheDevice() throws Exception {
        write(new File(show, "setup.csv"), "welcome.jpg;2000-01-01;2999-12-31\nold.jpg;;2001-01-01\n");
        write(new File(show, "welcome.jpg"), "welcome");
        write(new File(show, "old.jpg"), "old");
        final long id = addGrabber(false);

        DownloadStatistics statistics = FileGrabber.runOne(id);
        assertEquals(1, statistics.getFilesDownloaded());
        assertEquals(1, statistics.getFilesSkipped());
        assertTrue(new File(lobby, "welcome.jpg").exists());
        assertFalse(new File(lobby, "old.jpg").exists());
        assertFalse(new File(lobby, "setup.csv").exists());
        final FileData window = FileDataDao.getInstance().getFileData("lobby/welcome.jpg");
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        assertEquals(format.parse("2000-01-01 00:00:00"), window.getStartWhen());
        assertEquals(format.parse("2999-12-31 23:59:59"), window.getDeleteWhen());

        // a folder meant for other devices is not processed at all
        write(new File(show, "setup.csv"), "DEVICES;elsewhere\n");
        write(new File(show, "other.jpg"), "other");
        statistics = FileGrabber.runOne(id);
        assertEquals(1, statistics.getFilesSkipped());
        assertEquals(0, statistics.getFilesDownloaded());
        assertFalse(new File(lobby, "other.jpg").exists());
        assertNull(FileDataDao.getInstance().getFileData("lobby/other.jpg"));
        waitForNoSessions();
    }

    /** Every run closes its SSH connection. */
    private void waitForNoSessions() throws InterruptedException {
        for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, sshd.getActiveSessions().size());
    }

    private static void write(final File file, final String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
