package sk.dorvedor.slideshow.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.UserActivityHolder;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * What the running app does when nobody is at the device: the screen saver layout chosen on the
 * web page comes after SCREENSAVER_AFTER_MINUTES without keys or touches and goes at the next key,
 * and a playlist set by hand returns to the scheduled one after MANUAL_PLAYLIST_TIMEOUT (or after
 * its single pass when it plays once).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSaverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SlideshowActivity activity;

    @After
    public void stop() {
        // Runs even after a failed assertion, so the database is never left open.
        DatabaseManager.closeDatabase();
    }

    /** Moves the last key press or touch the given seconds back, as if nobody had been at the device. */
    private static void idleFor(final int seconds) throws Exception {
        final Field last = UserActivityHolder.class.getDeclaredField("lastActivity");
        last.setAccessible(true);
        // The long factor keeps the product out of int range: 61 × 1,000,000,000 would overflow an
        // int.
        last.setLong(null, System.nanoTime() - seconds * 1_000_000_000L);
    }

    /** A stored playlist showing one file for the given seconds. */
    private static long playlist(final String file, final int seconds) throws Exception {
        final long playlistId = ItemService.getInstance().createItem(new Item(file, ItemType.IMAGE, file)).getSecond();
        // Sets the display length of the new item to the given seconds.
        ContentDao.getInstance().updateLength(playlistId, 0, seconds);
        return playlistId;
    }

    private static void assertSuccess(final Reply reply) throws Exception {
        // The body is the failure message, so the server's own text shows when the call fails.
        assertEquals(reply.body, 200, reply.code);
        assertTrue(reply.body, new JSONObject(reply.body).getBoolean("success"));
    }

    @Test
    public void screenSaverAfterInactivityAndManualPlaylistTimeout() throws Exception {
        activity = Screen.start(folder.newFolder("storage"), "a.jpg");
        new File(FileConstants.CONTENT_PATH, "saver").mkdir();
        Files.copy(getClass().getResourceAsStream("/sample-data/sample-image-2.jpg"),
                new File(FileConstants.CONTENT_PATH, "saver/stars.jpg").toPath());
        // Network calls go through UiLoop.call, as in the other tests, so the app keeps running
        // while they wait.
        final Client admin = UiLoop.call(() -> WebTestServer.login("admin", "admin"));

        // the screen saver page: a layout playing the saver's file, after one minute without activity
        final int saverId = ScreenLayoutDao.getInstance().create(new ScreenLayout("Saver", (short) 0, 0, false, false));
        final int panelId = PanelItemDao.getInstance().create(
                new PanelItem(saverId, "Stars", "#000000ff", 0, 0, 100, 100, true, TransitionType.NONE, 0));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(playlist("saver/stars.jpg", 10), (long) panelId, 1));
        final String saved = UiLoop.call(() -> admin.post("/screen_layout/screensaver",
                "screensaverAfterMinutes", "1", "selectedLayoutId", Integer.toString(saverId))).body;
        assertTrue(saved, saved.contains(Localization.getString("screensaver_settings_saved")));
        // The form's "1" is stored as the integer setting.
        assertEquals(Integer.valueOf(1), UserSettings.SCREENSAVER_AFTER_MINUTES.getInteger());

        // a minute without keys or touches: the saver layout comes
        idleFor(61);
        assertTrue(Screen.waitFor(15_000, () -> "Saver".equals(CurrentScreenLayoutResolver.getCurrentLayoutDirect().getName())));
        assertTrue(Screen.shows("saver/stars.jpg"));

        // any key, even one without an action, leaves it: back to the scheduled layout
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
        assertTrue(Screen.waitFor(5_000, () -> "Default layout".equals(CurrentScreenLayoutResolver.getCurrentLayoutDirect().getName())));
        // Leaving the saver leaves no layout set by hand behind.
        assertFalse(CurrentScreenLayoutResolver.isSetScreenLayout());
        assertTrue(Screen.shows("a.jpg"));

        // a playlist set through the API plays until MANUAL_PLAYLIST_TIMEOUT, then the scheduled one
        // plays again
        UserSettings.MANUAL_PLAYLIST_TIMEOUT.setValue(2);
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        final CurrentPlaylistResolver resolver = main.getCurrentPlaylistResolver();
        // Kept to check that the resolver goes back to this very playlist.
        final Long scheduled = resolver.getCurrentPlaylist().getId();
        // A one-second item, so a single pass ends quickly.
        final long chosen = playlist("saver/stars.jpg", 1);
        assertSuccess(UiLoop.call(() -> admin.get("/ajax/playlist/set?playlist=" + chosen)));
        assertTrue(resolver.isSetPlaylist());
        assertTrue(Screen.shows("saver/stars.jpg"));
        // The main thread showing a.jpg again is the sign the scheduled playlist is back.
        assertTrue(Screen.waitFor(6_000, () -> "a.jpg".equals(main.getLastFileName())));
        assertFalse(resolver.isSetPlaylist());
        assertEquals(scheduled, resolver.getCurrentPlaylist().getId());

        // one that plays once goes back after its single pass, long before the timeout
        UserSettings.MANUAL_PLAYLIST_TIMEOUT.setValue(3600);
        final Playlist once = PlaylistDao.getInstance().get(chosen);
        once.setAction(PlaylistAction.PLAY_ONCE);
        PlaylistDao.getInstance().update(once);
        assertSuccess(UiLoop.call(() -> admin.get("/ajax/playlist/set?playlist=" + chosen)));
        assertTrue(Screen.shows("saver/stars.jpg"));
        assertTrue(Screen.waitFor(6_000, () -> "a.jpg".equals(main.getLastFileName())));
        assertFalse(resolver.isSetPlaylist());
    }
}
