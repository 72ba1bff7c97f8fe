/*
 * Maps Android key codes to slideshow actions. Drawer and home keys are handled first, and always.
 * Then, unless keyboard control is disabled in user settings, media, digit and letter keys drive
 * the main item thread, switch playlists, change the current item's length, open settings screens
 * or trigger app-level actions. The static helpers below read the current playlist, or a numbered
 * playlist from the database, and report results with toasts built from localized strings. Every
 * method is static and works through the shared activity and context in ContextHolder and the item
 * threads from PlatformDependentFactory.
 */
package sk.dorvedor.slideshow;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.InfiniteItemPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Static class for receiving keyboard events
 */
public class KeyboardListener {
    public static final int DEFAULT_KEY = 0;

    static final Logger LOG = LoggerFactory.getLogger(KeyboardListener.class);

    /**
     * Performs actions based on which key is pressed
     *
     * @param keyCode key which is pressed
     * @return whether the key was processed
     */
    public static boolean onKey(int keyCode) {
        // This first switch runs before the disable check below, so Enter, Menu, Escape, numpad
        // Enter and Home keep working when keyboard control is turned off.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                ContextHolder.ACTIVITY.toggleDrawer();
                return true;
            }
            case KeyEvent.KEYCODE_MOVE_HOME:
                // A main intent in the HOME category asks the system to show the home screen.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                ContextHolder.ACTIVITY.startActivity(startMain);
                return true;
            default:
                break;
        }

        // With keyboard control disabled, every remaining key is reported as unprocessed and skips
        // the debug log at the end.
        if (UserSettings.DISABLE_KEYBOARD.getBoolean()) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play/pause toggles the thread's state, while the dedicated pause and play keys
                // below each set one state.
                PlatformDependentFactory.getMainItemThread().pauseOrResume();
                return true;
            case KeyEvent.KEYCODE_I:
            case KeyEvent.KEYCODE_NOTIFICATION: {
                // The previous-item step is wrapped as a task and handed to the main item thread
                // through addToRun instead of being run here.
                DisplayItemThread itemThread = PlatformDependentFactory.getMainItemThread();
                PreviousItemTask task = new PreviousItemTask(itemThread);
                PlatformDependentFactory.getMainItemThread().addToRun(new TaskRunnable(task));
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Volume keys are reported as unprocessed here and, unlike unmapped keys, are not
                // logged.
                return false;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                PlatformDependentFactory.getMainItemThread().pause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                PlatformDependentFactory.getMainItemThread().resume();
                return true;
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_H:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                DisplayItemThread itemThread = PlatformDependentFactory.getMainItemThread();
                NextItemTask task = new NextItemTask(itemThread);
                PlatformDependentFactory.getMainItemThread().addToRun(new TaskRunnable(task));
                return true;
            }
            case KeyEvent.KEYCODE_L: {
                ContextHolder.ACTIVITY.rotateScreenLayout();
                return true;
            }
            // Digits 0 to 9 and F10 to F12 select the playlist with that number, so numbers 0 to
            // 12 are reachable; an unknown number does nothing.
            case KeyEvent.KEYCODE_0:
                changePlaylistToNumber(0);
                return true;
            case KeyEvent.KEYCODE_1:
                changePlaylistToNumber(1);
                return true;
            case KeyEvent.KEYCODE_2:
                changePlaylistToNumber(2);
                return true;
            case KeyEvent.KEYCODE_3:
                changePlaylistToNumber(3);
                return true;
            case KeyEvent.KEYCODE_4:
                changePlaylistToNumber(4);
                return true;
            case KeyEvent.KEYCODE_5:
                changePlaylistToNumber(5);
                return true;
            case KeyEvent.KEYCODE_6:
                changePlaylistToNumber(6);
                return true;
            case KeyEvent.KEYCODE_7:
                changePlaylistToNumber(7);
                return true;
            case KeyEvent.KEYCODE_8:
                changePlaylistToNumber(8);
                return true;
            case KeyEvent.KEYCODE_9:
                changePlaylistToNumber(9);
                return true;
            case KeyEvent.KEYCODE_F10:
                changePlaylistToNumber(10);
                return true;
            case KeyEvent.KEYCODE_F11:
                changePlaylistToNumber(11);
                return true;
            case KeyEvent.KEYCODE_F12:
                changePlaylistToNumber(12);
                return true;
            case KeyEvent.KEYCODE_W:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                showWebSettingsActivity();
                return true;
            case KeyEvent.KEYCODE_A:
                showSettingsActivity();
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                // Page Down shortens the current item by one second and Page Up lengthens it by
                // one second per press.
                changeLength(-1);
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
                changeLength(1);
                return true;
            case KeyEvent.KEYCODE_B: {
                // Plays the bundled beep sound at full left and right volume.
                MediaPlayer player = MediaPlayer.create(ContextHolder.CONTEXT, R.raw.beep);
                player.setVolume(1.0F, 1.0F);
                player.start();
                return true;
            }
            case KeyEvent.KEYCODE_S:
                // S and D open the system Wi-Fi and display settings screens through their
                // standard intent actions.
                ContextHolder.CONTEXT.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                return true;
            case KeyEvent.KEYCODE_D:
                ContextHolder.CONTEXT.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                return true;
            case KeyEvent.KEYCODE_F:
                // Toggles fullscreen by inverting the activity's current state.
                ContextHolder.ACTIVITY.setFullscreen(!ContextHolder.ACTIVITY.isFullscreen());
                return true;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                // Alt keys are consumed with no action, so they are neither reported as
                // unprocessed nor logged.
                return true;
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                ActivityTask.INSTANCE.run();
                return true;
            case KeyEvent.KEYCODE_R:
                PlatformDependentFactory.INSTANCE.reloadAppInternal();
                return true;
            case KeyEvent.KEYCODE_TV_NETWORK:
                PlatformDependentFactory.INSTANCE.rebootInternal();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                PlatformDependentFactory.getMainItemThread().interruptAndBackward();
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                DisplayItemThread itemThread = PlatformDependentFactory.getMainItemThread();
                // Back and right both only interrupt the main item thread; left calls
                // interruptAndBackward instead.
                itemThread.interrupt();
                return true;
            }
            default:
                break;
        }

        // Only keys with no mapping reach this point, and their readable key name is logged at
        // debug level.
        LOG.debug("Key pressed: {}", KeyEvent.keyCodeToString(keyCode));
        return false;
    }

    /**
     * Deletes the given file from the content folder and shows the result.
     *
     * @param fileName name of the file in the content folder
     */
    static void deleteFile(String fileName, DialogInterface dialog, int which) {
        // The path is the content folder constant with the file name appended directly, so
        // CONTENT_PATH must end with a separator and fileName must be a bare name inside it.
        // File.delete returns false rather than throwing when the file is missing or cannot be
        // removed, which leads to the warning and the long toast.
        if (new File(FileConstants.CONTENT_PATH + fileName).delete()) {
            Toast.makeText(ContextHolder.CONTEXT, Localization.getString("delete_file_success"),
                    Toast.LENGTH_SHORT).show();
            // After a successful delete the main item thread is interrupted, the same call the
            // right-arrow key makes.
            PlatformDependentFactory.getMainItemThread().interrupt();
        } else {
            LOG.warn("Can't delete file '{}'", fileName);
            Toast.makeText(ContextHolder.CONTEXT, Localization.getString("delete_file_unsuccess"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decreases or increases length of current content based on the value parameter
     *
     * @param value value for adding or removing seconds
     */
    private static void changeLength(int value) {
        // The current playlist comes from the main item thread's resolver. Only database-backed
        // and infinite-item playlists have a length to change; any other type, or null, gets the
        // error toast.
        PlaylistWrapper playlist = PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver()
                .getCurrentPlaylist();

        Toast toast;
        if (playlist instanceof EntityPlaylistWrapper) {
            EntityPlaylistWrapper entityPlaylist = (EntityPlaylistWrapper) playlist;
            try {
                // For a database playlist the length is stored per playlist id and item position,
                // so the read and the update use the same position. Example: a stored length of 10
                // with value +1 becomes 11, and the toast shows the localized label followed by ':
                // 11s'.
                int position = entityPlaylist.getPosition();
                int newLength = ContentDao.getLength(entityPlaylist.getId(), position) + value;
                // Lengths must stay at least one second. At length 1, Page Down gives 0, so
                // nothing is written and the error toast is shown.
                if (newLength < 1) {
                    LOG.warn("Can't set playlist length to less that 1");
                    toast = Toast.makeText(ContextHolder.CONTEXT,
                            Localization.getString("change_content_length_error"), Toast.LENGTH_SHORT);
                } else {
                    ContentDao.updateLength(entityPlaylist.getId(), position, newLength);
                    toast = Toast.makeText(ContextHolder.CONTEXT,
                            Localization.getString("change_content_length") + ": " + newLength + "s",
                            Toast.LENGTH_SHORT);
                }
                toast.show();
                // Returning here stops the shared show call at the end from showing the same toast
                // a second time.
                return;
            } catch (Exception e) {
                LOG.error("Can't change content length", e);
                toast = Toast.makeText(ContextHolder.CONTEXT,
                        Localization.getString("change_content_length_error"),
                        Toast.LENGTH_SHORT
                );
            }
        } else if (playlist instanceof InfiniteItemPlaylistWrapper) {
            // An infinite-item playlist keeps its length in memory through its own getter and
            // setter, with the same lower bound of one second.
            InfiniteItemPlaylistWrapper infiniteItemPlaylist = (InfiniteItemPlaylistWrapper) playlist;
            int newLength = infiniteItemPlaylist.getLength() + value;
            if (newLength < 1) {
                LOG.warn("Can't set playlist length to less that 1");
                toast = Toast.makeText(
                        ContextHolder.CONTEXT,
                        Localization.getString("change_content_length_error"),
                        Toast.LENGTH_SHORT
                );
            } else {
                infiniteItemPlaylist.setLength(newLength);
                toast = Toast.makeText(
                        ContextHolder.CONTEXT,
                        Localization.getString("change_content_length") + ": " + newLength + "s",
                        Toast.LENGTH_SHORT
                );
            }
        } else {
            toast = Toast.makeText(
                    ContextHolder.CONTEXT,
                    Localization.getString("change_content_length_error"),
                    Toast.LENGTH_SHORT
            );
        }
        toast.show();
    }

    /**
     * Plays playlist from database with given number.
     *
     * @param value number of playlist
     */
    private static void changePlaylistToNumber(int value) {
        try {
            // An unknown number returns null and is ignored without a toast.
            Playlist playlist = PlaylistDao.getInstance().getByNumber(value);
            if (playlist != null) {
                // Playlists whose music type is AUDIO go to the audio item thread; every other
                // type replaces the main thread's playlist.
                DisplayItemThread thread = playlist.getMusic() == MusicType.AUDIO ?
                        PlatformDependentFactory.getAudioItemThread() :
                        PlatformDependentFactory.getMainItemThread();
                thread.getCurrentPlaylistResolver().setPlaylist(playlist.getId());
            }
        } catch (SQLException e) {
            // Only database errors are caught here; they are logged and shown as a short localized
            // database error.
            LOG.error("Can't change playlist", e);
            Toast.makeText(ContextHolder.CONTEXT,
                    Localization.getString("database_error"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows new settings activity.
     */
    public static void showSettingsActivity() {
        // The activity is started from ContextHolder's context. Any failure is logged and
        // swallowed, so it does not propagate to the key handler.
        try {
            ContextHolder.CONTEXT.startActivity(new Intent(ContextHolder.CONTEXT, SettingsActivity.class));
        } catch (Exception e) {
            LOG.error("Can't show settings", e);
        }
    }

    /**
     * Shows new web settings activity.
     */
    public static void showWebSettingsActivity() {
        // Same pattern as showSettingsActivity, for the advanced settings activity; failures log
        // the same message.
        try {
            Intent intent = new Intent(ContextHolder.CONTEXT, AdvancedSettingsActivity.class);
            ContextHolder.CONTEXT.startActivity(intent);
        } catch (Exception e) {
            LOG.error("Can't show settings", e);
        }
    }

}
