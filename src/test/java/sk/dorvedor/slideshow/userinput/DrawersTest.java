package sk.dorvedor.slideshow.userinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.R;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.gui.PercentageLayout;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.AdvancedSettingsActivity;
import sk.dorvedor.slideshow.settings.SettingsActivity;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Both drawers of the slideshow, as an operator uses them: the left menu (opened by the touch
 * gestures, including the refused licence key) and the right playback controls.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SlideshowActivity activity;
    private DrawerItemClickListener menu;

    @After
    public void stop() {
        // Closed after each test, so the next test does not reuse this one's open database.
        DatabaseManager.closeDatabase();
    }

    private void clickMenu(final DrawerItemClickListener.MenuItem item) throws InterruptedException {
        final ListView list = activity.findViewById(R.id.drawer_list);
        // The position is taken from the item's index in menuItems, so the shown list must follow
        // that order. Adding or removing an item shifts later positions.
        list.performItemClick(null, menu.menuItems.indexOf(item), 0);
        // This gives the click's effects 300 ms to take place before the next assertion.
        Screen.run(300);
    }

    private void click(final int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        Screen.run(300);
    }

    /** Picks the entry starting with {@code label} in the shown single-choice dialog. */
    private static void choose(final String label) {
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        final ListView items = dialog.getListView();
        // The first entry whose text starts with the label is clicked. If none matches, the test
        // fails.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().startsWith(label)) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    private static boolean trialSignShown(final View view) {
        // The sign is matched by the upper-cased localized "free_trial" text anywhere in the view
        // tree.
        if (view instanceof TextView && Localization.getString("free_trial").toUpperCase().equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (trialSignShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean drawerOpen(final int gravity) throws InterruptedException {
        return Screen.drawerOpen(activity, gravity);
    }

    @Test
    public void leftMenuAndRightControlsWork() throws Exception {
        activity = Screen.start(folder.newFolder("storage"), "a.jpg", "b.jpg", "c.jpg");
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        final ShadowActivity shadow = shadowOf(activity);
        // The second value of the pair is the new playlist's id, compared with the current
        // playlist below.
        final Couple<Long, Long> letters = ItemService.getInstance().createItem(new Item("*", ItemType.ALPHABETICALLY, "Letters"));
        // The first playlist with music type NONE or VIDEO. Its name is picked again later by
        // hand.
        final Playlist allFiles = PlaylistDao.getInstance().getAllWithMusicTypes(MusicType.NONE.getId(), MusicType.VIDEO.getId()).get(0);
        menu = (DrawerItemClickListener) ((ListView) activity.findViewById(R.id.drawer_list)).getOnItemClickListener();
        // The licence entry is not in the menu by default. The test adds it only for its own
        // check.
        assertFalse(menu.menuItems.contains(DrawerItemClickListener.MenuItem.LICENSE_KEY_ENTER));

        // the touch pattern opens the left menu: corners bottom right, top left twice, bottom left, top right twice
        final PercentageLayout layout = activity.getLayout();
        // Each corner is a down and an up at a percentage of the layout's size; for example {90,
        // 10} is 0.9 × width, 0.1 × height. The menu must stay closed until all six taps are done.
        for (final int[] corner : new int[][]{{90, 90}, {10, 10}, {10, 10}, {10, 90}, {90, 10}, {90, 10}}) {
            assertFalse(drawerOpen(GravityCompat.START));
            for (final int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                        layout.getWidth() * corner[0] / 100f, layout.getHeight() * corner[1] / 100f, 0));
            }
        }
        assertTrue(drawerOpen(GravityCompat.START));

        // change playlist: choose "Letters" and save
        clickMenu(DrawerItemClickListener.MenuItem.CHANGE_PLAYLIST);
        choose("Letters");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(5_000, () -> letters.getSecond().equals(main.getCurrentPlaylistResolver().getCurrentPlaylist().getId())));
        // With a.jpg, b.jpg and c.jpg sorted alphabetically, a.jpg comes first.
        assertTrue(Screen.shows("a.jpg"));

        // the settings screens and Android's settings
        clickMenu(DrawerItemClickListener.MenuItem.BASIC_SETTINGS);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        clickMenu(DrawerItemClickListener.MenuItem.ADVANCED_SETTINGS);
        assertEquals(AdvancedSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Starting a settings screen has closed the left menu.
        assertFalse(drawerOpen(GravityCompat.START));
        clickMenu(DrawerItemClickListener.MenuItem.ANDROID_SETTINGS);
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());

        // sample images go into the content folder
        clickMenu(DrawerItemClickListener.MenuItem.ADD_SAMPLE_IMAGES);
        for (int i = 1; i <= 5; i++) {
            assertTrue(new File(FileConstants.CONTENT_PATH, "sample-image-" + i + ".jpg").isFile());
        }
        assertEquals(Localization.getString("sample_images_success"), ShadowToast.getTextOfLatestToast());

        // a file from the device's storage: the system's file chooser, answered with code 11
        clickMenu(DrawerItemClickListener.MenuItem.ADD_FILE_FROM_STORAGE);
        final ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(11, chooser.requestCode);
        // Cleared so that the null check after the licence entry sees only activities started from
        // then on.
        shadow.clearNextStartedActivities();

        // the reporter refuses empty fields
        clickMenu(DrawerItemClickListener.MenuItem.REPORTER);
        final AlertDialog reporter = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        reporter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Localization.getString("empty_fields"), ShadowToast.getTextOfLatestToast());
        // A refused report keeps the dialog open.
        assertTrue(reporter.isShowing());
        reporter.dismiss();

        // the licence entry (hidden from the menu): a wrong key is refused, the trial sign stays
        assertTrue(trialSignShown(activity.getLayout()));
        menu.menuItems.add(DrawerItemClickListener.MenuItem.LICENSE_KEY_ENTER);
        clickMenu(DrawerItemClickListener.MenuItem.LICENSE_KEY_ENTER);
        final AlertDialog licence = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        final EditText key = (EditText) shadowOf(licence).getView();
        // A made-up key that the check is expected to refuse.
        key.setText("L0A1B2C3D4E5F6");
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.run(1_000);
        assertEquals(Localization.getString("license_key_invalid"), ShadowToast.getTextOfLatestToast());
        assertNull(SystemSettings.getLicenseKey());
        assertNull(shadow.getNextStartedActivity()); // no restart
        assertTrue(trialSignShown(activity.getLayout()));
        // Restores the menu to its shown items.
        menu.menuItems.remove(DrawerItemClickListener.MenuItem.LICENSE_KEY_ENTER);

        // right drawer: playback controls
        activity.toggleRightDrawer();
        assertTrue(drawerOpen(GravityCompat.END));
        assertEquals("Letters", ((TextView) activity.findViewById(R.id.control_playlist_current)).getText().toString());
        // The current-media line is the file name and its formatted position, separated by one
        // space.
        assertEquals(main.getLastFileName() + " " + main.getFormattedPosition(),
                ((TextView) activity.findViewById(R.id.control_media_current)).getText().toString());
        click(R.id.control_pause);
        assertTrue(main.isPaused());
        click(R.id.control_play);
        assertFalse(main.isPaused());
        final String shown = main.getLastFileName();
        click(R.id.control_next);
        // Switching to the next item can take up to 8 seconds.
        assertTrue(Screen.waitFor(8_000, () -> !shown.equals(main.getLastFileName())));
        click(R.id.control_previous);
        assertTrue(Screen.shows(shown));

        // duration of the shown item
        click(R.id.control_duration_change);
        final AlertDialog duration = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        final EditText seconds = (EditText) shadowOf(duration).getView();
        // The dialog starts with the item's current duration of 10 seconds.
        assertEquals("10", seconds.getText().toString());
        seconds.setText("15");
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.run(100);
        // The new duration is stored for the Letters playlist.
        assertEquals(15, ContentDao.getInstance().getLength(letters.getSecond(), 0));

        // playlist and layout chosen by hand
        click(R.id.control_playlist_change);
        choose(allFiles.getName());
        assertTrue(Screen.waitFor(5_000, () -> allFiles.getId().equals(main.getCurrentPlaylistResolver().getCurrentPlaylist().getId())));
        click(R.id.control_layout_change);
        final AlertDialog layouts = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        layouts.getListView().performItemClick(null, 0, 0);
        assertTrue(CurrentScreenLayoutResolver.isSetScreenLayout());

        // volume: the seek bar moved with the remote's right key
        final SeekBar volume = activity.findViewById(R.id.control_volume_state);
        final AudioManager audio = activity.getSystemService(AudioManager.class);
        final int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The value is chosen to differ from the current volume, so a change would show. Progress
        // set by code must leave the stream volume alone.
        volume.setProgress(before == 1 ? 2 : 1); // set by the program, as the drawer's refresh does: no change
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.requestFocus();
        // A key press is a user change, so the stream volume follows the bar. From 1 the bar
        // reaches 2, and from 2 it reaches 3, hence at least 2.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(volume.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(volume.getProgress() >= 2);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(drawerOpen(GravityCompat.END));

        // a long press opens the left menu, unless touch gestures are turned off
        assertTrue(layout.performLongClick());
        assertTrue(drawerOpen(GravityCompat.START));
        activity.closeDrawers();
        // The setting takes effect at once, without save().
        UserSettings.ENABLE_TOUCH_GESTURES.setValue(false);
        layout.performLongClick();
        assertFalse(drawerOpen(GravityCompat.START));
    }
}
