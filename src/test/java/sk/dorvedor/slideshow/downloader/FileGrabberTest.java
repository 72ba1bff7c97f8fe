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
import sk.dorvedor.slideshow.LoopbackHttpServer;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;

/**
 * URL grabbers: the entries of the grabber table downloaded into the content folder by the
 * scheduled {@link FileGrabber} run and by "download now" ({@link FileGrabber#runOne}).
 */
@RunWith(RobolectricTestRunner.class)
public class FileGrabberTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File content;

    @Before
    public void openDatabase() throws Exception {
        TempStorage.use(temp.getRoot());
        DatabaseManager.loadDatabase();
        content = new File(FileConstants.CONTENT_PATH);
    }

    @After
    public void closeDatabase() {
        DatabaseManager.closeDatabase();
    }

    @Test
    public void scheduledRunDownloadsFilesAndUnpacksZipClearingFolderWhenAsked() throws Exception {
        final File menu = new File(content, "menu");
        final File info = new File(content, "info");
        menu.mkdirs();
        info.mkdirs();
        write(new File(menu, "old.jpg"), "old");
        write(new File(info, "kept.jpg"), "kept");
        try (LoopbackHttpServer server = new LoopbackHttpServer()) {
            final GrabberDao dao = GrabberDao.getInstance();
            dao.create(new GrabberData(server.put("/board.jpg", bytes("board 1")), "board.jpg", false));
            dao.create(new GrabberData(server.put("/menu.zip", LoopbackHttpServer.zip("day.jpg", "day", "sub/x.txt", "x")),
                    "menu/menu.zip", true));
            dao.create(new GrabberData(server.put("/info.zip", LoopbackHttpServer.zip("news.jpg", "news")),
                    "info/info.zip", false));

            new FileGrabber().run();

            assertEquals("board 1", read(new File(content, "board.jpg")));
            // clear folder: only what the zip brought is left
            assertEquals("day", read(new File(menu, "day.jpg")));
            assertEquals("x", read(new File(menu, "sub/x.txt")));
            assertFalse(new File(menu, "old.jpg").exists());
            assertFalse(new File(menu, "menu.zip").exists());
            // without it the files already there stay
            assertEquals("news", read(new File(info, "news.jpg")));
            assertEquals("kept", read(new File(info, "kept.jpg")));
            assertFalse(new File(info, "info.zip").exists());
            assertEquals(3, FileGrabber.getLastStatistics().size());

            // "download now" of one entry replaces the file with the server's new content
            server.put("/board.jpg", bytes("board 2"));
            final long boardId = dao.getAll().get(0).getId();
            final DownloadStatistics statistics = FileGrabber.runOne(boardId);
            assertEquals(1, statistics.getFilesDownloaded());
            assertEquals(0, statistics.getFilesFailed());
            assertEquals(DownloadStatistics.StartMethod.MANUAL, statistics.getStartMethod());
            assertEquals("board 2", read(new File(content, "board.jpg")));

            // a missing file and a target outside the content folder fail and write nothing
            dao.update(new GrabberData(boardId, server.put("/board.jpg", bytes("x")).replace("board", "gone"), "board.jpg", false));
            assertEquals(1, FileGrabber.runOne(boardId).getFilesFailed());
            assertEquals("board 2", read(new File(content, "board.jpg")));
            dao.update(new GrabberData(boardId, server.put("/board.jpg", bytes("x")), "../escaped.jpg", false));
            assertEquals(1, FileGrabber.runOne(boardId).getFilesFailed());
            assertFalse(new File(content.getParentFile(), "escaped.jpg").exists());
        }
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void write(final File file, final String text) throws Exception {
        Files.write(file.toPath(), bytes(text));
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
