package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.enums.UsbMountAction;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * A USB stick mounted while the slideshow plays: with the default action (COPY) the folder
 * "slideshow" on it is copied into the content folder by the main item thread, following the
 * rules of its setup.csv; with PLAY that folder is played until the stick is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class MountListenerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        HttpServer.stopServer();
        WebService.stop();
        DatabaseManager.closeDatabase();
    }

    @Test
    public void mountedStickIsCopiedHonouringSetupCsvOrPlayed() throws Exception {
        final File storage = folder.newFolder("storage");
        // The content folder the player plays from.
        final File content = new File(storage, "slideshow/slideshow");
        content.mkdirs();
        // Already in the content folder: the slideshow plays it before the mount, and COPY must
        // keep it.
        Files.copy(MountListenerTest.class.getResourceAsStream("/sample-data/sample-image-1.jpg"),
                new File(content, "picture.jpg").toPath());
        final File stick = folder.newFolder("usb");
        final File source = new File(stick, "slideshow");
        // A subfolder on the stick keeps its path in the copy.
        new File(source, "menu").mkdirs();
        write(new File(source, "a.jpg"), "A");
        write(new File(source, "menu/b.jpg"), "B");
        write(new File(source, "later.jpg"), "L");
        write(new File(source, "old.jpg"), "O");
        write(new File(source, "tool.exe"), "X");
        // An archive: its entries are unpacked into the content folder, and the archive itself is
        // not copied.
        Files.write(new File(source, "pack.zip").toPath(), LoopbackHttpServer.zip("z.jpg", "Z"));
        // setup.csv has one "name;start;end" line per file and ignores "#" lines. old.jpg's window
        // is over; later.jpg's starts in the future and has no end.
        write(new File(source, "setup.csv"), "# play windows\nold.jpg;2020-01-01;2020-12-31\nlater.jpg;2030-01-01;\n");

        // Waits until picture.jpg plays, so the stick is mounted during play.
        AppHost.start(storage, 60_000, activities -> activities.stream().anyMatch(SlideshowActivity.class::isInstance)
                && "picture.jpg".equals(PlatformDependentFactory.getMainItemThread().getLastFileName()));
        assertNotNull(MountListener.INSTANCE);

        // The listener is called directly, with the stick's root as a file URI, as the mount
        // broadcast would call it.
        MountListener.INSTANCE.onReceive(ContextHolder.CONTEXT,
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + stick.getAbsolutePath())));
        assertTrue(MountListener.isMounted());
        assertEquals(6, MountListener.getMountedFolderFiles());
        // The play window lands in the database apart from the files, so it is awaited too.
        runMainLooperUntil(() -> new File(content, "z.jpg").exists() && new File(content, "a.jpg").exists()
                && new File(content, "menu/b.jpg").exists() && windowOf("later.jpg") != null);

        assertEquals("A", read(new File(content, "a.jpg")));
        assertEquals("B", read(new File(content, "menu/b.jpg")));
        assertEquals("Z", read(new File(content, "z.jpg")));
        assertEquals("L", read(new File(content, "later.jpg")));
        assertFalse(new File(content, "old.jpg").exists()); // its play window is over
        assertFalse(new File(content, "tool.exe").exists()); // not a supported type
        assertFalse(new File(content, "setup.csv").exists());
        assertFalse(new File(content, "pack.zip").exists());
        assertTrue(new File(content, "picture.jpg").exists()); // COPY keeps what was there
        // The window read from setup.csv is stored with the file. An empty end leaves no delete
        // date.
        final FileData window = windowOf("later.jpg");
        assertEquals("2030-01-01", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(window.getStartWhen()));
        assertNull(window.getDeleteWhen());

        MountListener.INSTANCE.onReceive(ContextHolder.CONTEXT,
                new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file://" + stick.getAbsolutePath())));
        assertFalse(MountListener.isMounted());

        // PLAY: the stick's folder is played directly, until the stick is removed
        UserSettings.USB_MOUNT_ACTION.setValue(UsbMountAction.PLAY);
        final File playStick = folder.newFolder("usb2");
        new File(playStick, "slideshow").mkdirs();
        Files.copy(MountListenerTest.class.getResourceAsStream("/sample-data/sample-image-1.jpg"),
                new File(playStick, "slideshow/from-stick.jpg").toPath());
        MountListener.INSTANCE.onReceive(ContextHolder.CONTEXT,
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + playStick.getAbsolutePath())));
        final DisplayItemThread main = PlatformDependentFactory.getMainItemThread();
        runMainLooperUntil(() -> "from-stick.jpg".equals(main.getLastFileName()));
        assertEquals("from-stick.jpg", main.getLastFileName());
        // PLAY does not copy into the content folder.
        assertFalse(new File(content, "from-stick.jpg").exists());
        MountListener.INSTANCE.onReceive(ContextHolder.CONTEXT,
                new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file://" + playStick.getAbsolutePath())));
        // Removing the stick returns the player to the content folder.
        runMainLooperUntil(() -> "picture.jpg".equals(main.getLastFileName()));
        assertEquals("picture.jpg", main.getLastFileName());
    }

    /**
     * Sleeps so the copy's worker thread can run, and runs the main looper's queued tasks in
     * between. Gives up silently after 60 s and leaves the caller's assertions to fail.
     */
    private static void runMainLooperUntil(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // the copy's progress screen and toasts run on the main looper too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static FileData windowOf(final String name) {
        try {
            // The SQLException is wrapped so this can be called inside a BooleanSupplier.
            return FileDataDao.getInstance().getFileData(name);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(final File file, final String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
