package sk.dorvedor.slideshow.userinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.core.view.GravityCompat;

import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Keys an operator presses at the device, through SlideshowActivity into the default key_action
 * table that the first start writes.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SlideshowActivity activity;

    /**
     * The database manager is static and outlives the test; closing it here means the next test's
     * Screen.start does not reuse a connection into this test's deleted temporary folder.
     */
    @After
    public void stop() {
        DatabaseManager.closeDatabase();
    }

    private boolean down(final int keyCode) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private boolean up(final int keyCode) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Both halves are sent because some actions are bound to the up event: DPAD_UP pauses on down
     * and resumes on up.
     */
    private void press(final int keyCode) {
        down(keyCode);
        up(keyCode);
    }

    private boolean drawerOpen(final int gravity) throws InterruptedException {
        return Screen.drawerOpen(activity, gravity);
    }

    @Test
    public void defaultKeysDriveThePlayback() throws Exception {
        activity = Screen.start(folder.newFolder("storage"), "a.jpg", "b.jpg", "c.jpg");
        final ItemThread main = PlatformDependentFactory.getMainItemThread();

        // digit 1 switches to the playlist numbered 1: here one showing the files alphabetically
        final Couple<Long, Long> letters = ItemService.getInstance().createItem(new Item("*", ItemType.ALPHABETICALLY, "Letters"));
        // Digit keys look a playlist up by its number, so the number is set and saved before
        // KEYCODE_1 is pressed.
        final Playlist playlist = PlaylistDao.getInstance().get(letters.getSecond());
        playlist.setNumber(1);
        PlaylistDao.getInstance().update(playlist);
        press(KeyEvent.KEYCODE_1);
        assertTrue(Screen.waitFor(5_000, () -> letters.getSecond().equals(main.getCurrentPlaylistResolver().getCurrentPlaylist().getId())));
        assertTrue(Screen.shows("a.jpg"));
        press(KeyEvent.KEYCODE_9); // no playlist has number 9: nothing changes
        // Gives an ignored key time to act before checking that the playlist stayed the same.
        Screen.run(500);
        assertEquals(letters.getSecond(), main.getCurrentPlaylistResolver().getCurrentPlaylist().getId());

        // next and previous item (DPAD and media keys)
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Screen.shows("b.jpg"));
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(Screen.shows("c.jpg"));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(Screen.shows("b.jpg"));

        // DPAD_UP pauses while held; media pause/play
        assertTrue(down(KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(main.isPaused());
        assertTrue(up(KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(main.isPaused());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(main.isPaused());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertFalse(main.isPaused());

        // PgUp / PgDn lengthen and shorten the shown item in its playlist
        assertEquals(10, ContentDao.getInstance().getLength(letters.getSecond(), 0));
        press(KeyEvent.KEYCODE_PAGE_UP);
        assertEquals(11, ContentDao.getInstance().getLength(letters.getSecond(), 0));
        assertEquals(Localization.getString("change_content_length") + ": 11s", ShadowToast.getTextOfLatestToast());
        press(KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(10, ContentDao.getInstance().getLength(letters.getSecond(), 0));

        // F toggles fullscreen
        final boolean fullscreen = activity.isFullscreen();
        press(KeyEvent.KEYCODE_F);
        // The fullscreen change is applied asynchronously, so the looper runs before the state is
        // read.
        Screen.run(300);
        assertNotEquals(fullscreen, activity.isFullscreen());
        press(KeyEvent.KEYCODE_F);
        Screen.run(300);
        assertEquals(fullscreen, activity.isFullscreen());

        // I shows the device information, H the help screen, both on the main panel; NEXT leaves them
        press(KeyEvent.KEYCODE_I);
        assertTrue(Screen.waitFor(8_000, () -> "Info".equals(ItemCounter.getLastItem())));
        press(KeyEvent.KEYCODE_H);
        assertTrue(Screen.waitFor(8_000, () -> "Help".equals(ItemCounter.getLastItem())));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Leaving Info or Help returns to the playlist, so the last item counted is again one of
        // the .jpg files.
        assertTrue(Screen.waitFor(8_000, () -> ItemCounter.getLastItem() != null && ItemCounter.getLastItem().endsWith(".jpg")));

        // DPAD_DOWN opens the left menu, MENU closes it and opens it again
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(drawerOpen(GravityCompat.START));
        press(KeyEvent.KEYCODE_MENU);
        assertFalse(drawerOpen(GravityCompat.START));
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(drawerOpen(GravityCompat.START));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(drawerOpen(GravityCompat.START));

        // OPEN_RIGHT_MENU has no default key: map one as the key-mapping page does
        final KeyAction right = new KeyAction();
        right.setKeyCode(KeyEvent.KEYCODE_M);
        right.setActionDown(KeyAction.Action.OPEN_RIGHT_MENU);
        KeyActionDao.getInstance().insertOrUpdate(Collections.singletonList(right));
        // The listener reads the mappings when initialised; without this call the new M mapping
        // would not be seen.
        KeyboardListener.init();
        press(KeyEvent.KEYCODE_M);
        assertTrue(drawerOpen(GravityCompat.END));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(drawerOpen(GravityCompat.END));

        // keyboard disabled in the settings: mapped keys do nothing, BACK is swallowed, MENU still works
        UserSettings.DISABLE_KEYBOARD.setValue(true);
        // onKeyDown is called directly so its result shows whether the key was consumed: false for
        // a mapped key, true for BACK.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertFalse(main.isPaused());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // MENU is not blocked by DISABLE_KEYBOARD.
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(drawerOpen(GravityCompat.START));
    }
}
