package sk.dorvedor.slideshow.gui.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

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
import sk.dorvedor.slideshow.VolumeManager;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.WebTestServer;

/**
 * The click areas stored for a file (its "click" data, as the properties API stores it)
 * act on a touch of the panel showing it: an area naming a file shows that file for the area's
 * time, then the playlist goes on; any other area fires the PANEL_CLICK trigger with its name.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickAreasTest {

    private static final String SCRIPT = "triggers['PANEL_CLICK'].push(function() {\n"
            + "    if (typeof area == 'undefined' || area != 'exit') { return 0; }\n"
            + "    apiService.process('volume/set', {volPercentage: '40'}, true); return 1;\n"
            + "});\n";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        new File(FileConstants.CONTENT_PATH, "extra").mkdirs();
        for (final String name : new String[] {"a.jpg", "extra/b.jpg"}) {
            Files.copy(ClickAreasTest.class.getResourceAsStream("/sample-data/sample-image-1.jpg"),
                    new File(FileConstants.CONTENT_PATH, name).toPath());
        }
        // left half: show extra/b.jpg for 2 s; right half: the area "exit" (one area a line: the
        // stored file data turns ';' into ',')
        final FileData data = new FileData("a.jpg");
        data.getAction().put("click", "0,0,50,100,extra/b.jpg,2\n50,0,50,100,exit");
        FileDataDao.getInstance().create(data);
        WebTestServer.startSlideshow();
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void areaShowsItsFileOrFiresTheTrigger() throws Exception {
        assertEquals(200, UiLoop.call(() -> WebTestServer.login("admin", "admin")
                .post("/triggers", "code", SCRIPT, "workspace", "{}")).code);
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        UiLoop.until(() -> "a.jpg".equals(main.getLastFileName()), 30_000);
        final View panel = ContextHolder.ACTIVITY.getGuiCreator().getMainPlaylistPanel().getView();

        final long touched = System.currentTimeMillis();
        touch(panel, panel.getWidth() / 4f);
        UiLoop.until(() -> "extra/b.jpg".equals(main.getLastFileName()), 10_000);
        UiLoop.until(() -> "a.jpg".equals(main.getLastFileName()), 10_000);
        assertTrue(System.currentTimeMillis() - touched >= 2_000);

        touch(panel, panel.getWidth() * 3 / 4f);
        UiLoop.until(() -> VolumeManager.getCurrentVolumePercentage() == 40, 5_000);
        assertEquals("a.jpg", main.getLastFileName());
    }

    private static void touch(final View panel, final float x) {
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, panel.getHeight() / 2f, 0));
    }
}
