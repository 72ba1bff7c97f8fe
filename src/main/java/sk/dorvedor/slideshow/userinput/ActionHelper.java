/*
 * Static actions invoked from user input: deleting the last shown file after confirmation,
 * changing the current item's display length, switching playlists by number, changing fullscreen,
 * opening the settings screens and showing help or info pages on the main display thread. All of
 * them go through the shared ContextHolder context and activity, and failures are reported by log
 * entries and toasts.
 */
package sk.dorvedor.slideshow.userinput;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.http.page.AboutHardwarePage;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.InfiniteItemPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.settings.AdvancedSettingsActivity;
import sk.dorvedor.slideshow.settings.SettingsActivity;
import sk.dorvedor.slideshow.utils.InterruptableConsumer;

import app.action.ActionRunnable;

/**
 * Helper class for just actions which can be invoked from user.
 *
 */
public class ActionHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ActionHelper.class);

    public static void deleteLastFile() {
        // Name recorded by ItemCounter for the last shown item; null means nothing to do,
        // silently.
        String fileName = ItemCounter.getLastItem();

        if (fileName == null) {
            return;
        }

        // The path is built by plain concatenation, so CONTENT_PATH must end with a separator.
        File lastOnTv = new File(FileConstants.CONTENT_PATH + fileName);

        // The marker "Nothing" or a missing file gives a failure toast with no dialog.
        if (fileName.equals("Nothing") || !lastOnTv.exists()) {
            Toast.makeText(ContextHolder.CONTEXT, Localization.getString("delete_file_unsuccess"),
                    Toast.LENGTH_SHORT).show();
        } else {
            // The file is deleted only when the positive button is tapped; the listener captures
            // the file and its name.
            new AlertDialog.Builder(ContextHolder.CONTEXT).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(Localization.getString("delete_file"))
                    .setMessage(Localization.getString("delete_file_confirm") + " " + fileName + "?")
                    .setPositiveButton(Localization.getString("yes"), (dialog, which) -> {
                        if (lastOnTv.delete()) {
                            Toast.makeText(ContextHolder.CONTEXT, Localization.getString("delete_file_success"),
                                    Toast.LENGTH_SHORT).show();
                            // After a successful delete the main display thread is interrupted; a
                            // failed delete leaves it untouched and logs the name.
                            PlatformDependentFactory.getMainItemThread().interrupt();
                        } else {
                            LOG.warn("Can't delete file '{}'", fileName);
                            Toast.makeText(ContextHolder.CONTEXT, Localization.getString("delete_file_unsuccess"),
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton(Localization.getString("no"), null).show();
        }
    }

    public static void runHelpScreen(DisplayItemThread instance) throws InterruptedException {
        instance.getShowHelper().showInstructionScreen();
        ItemCounter.addItem("Help");
        // Holds the help screen for 30 seconds unless the wait is interrupted.
        instance.sleep(30000);
    }

    public static void exitFullscreen() {
        ContextHolder.ACTIVITY.setFullscreen(false);
    }

    public static void changeLength(int delta) {
        Toast text;
        PlaylistWrapper current = PlatformDependentFactory.getMainItemThread()
                .getCurrentPlaylistResolver().getCurrentPlaylist();

        // Entity playlists store the length in the database per playlist id and position. Example:
        // stored 5 with delta -10 gives -5, which is rejected with an error toast; delta +5 saves
        // 10 and shows ": 10s".
        if (current instanceof EntityPlaylistWrapper) {
            try {
                EntityPlaylistWrapper epw = (EntityPlaylistWrapper) current;
                int pos = epw.getPosition();
                int length = ContentDao.getInstance().getLength(epw.getId(), pos) + delta;
                if (length < 1) {
                    LOG.warn("Can't set playlist length to {}s", length);
                    text = Toast.makeText(ContextHolder.CONTEXT, Localization.getString("change_content_length_error"),
                            Toast.LENGTH_SHORT);
                } else {
                    ContentDao.getInstance().updateLength(epw.getId(), pos, length);
                    String message = Localization.getString("change_content_length") + ": " + length + "s";
                    text = Toast.makeText(ContextHolder.CONTEXT, message, Toast.LENGTH_SHORT);
                }
                text.show();
                // Returning skips the fallback below, which runs only after an exception.
                return;
            } catch (Exception ex) {
                LOG.error("Can't change content length", ex);
            }
            text = Toast.makeText(ContextHolder.CONTEXT, Localization.getString("change_content_length_error"),
                    Toast.LENGTH_SHORT);
        } else if (current instanceof InfiniteItemPlaylistWrapper) {
            // Infinite-item playlists keep the length in memory on the wrapper; the same below-1
            // rule applies.
            InfiniteItemPlaylistWrapper iipw = (InfiniteItemPlaylistWrapper) current;
            int length = iipw.getLength() + delta;
            if (length < 1) {
                LOG.warn("Can't set playlist length to less that 1");
                text = Toast.makeText(ContextHolder.CONTEXT, Localization.getString("change_content_length_error"),
                        Toast.LENGTH_SHORT);
            } else {
                iipw.setLength(length);
                String message = Localization.getString("change_content_length") + ": " + length + "s";
                text = Toast.makeText(ContextHolder.CONTEXT, message, Toast.LENGTH_SHORT);
            }
        } else {
            // Any other playlist type cannot change its length and only shows the error toast.
            text = Toast.makeText(ContextHolder.CONTEXT, Localization.getString("change_content_length_error"),
                    Toast.LENGTH_SHORT);
        }
        text.show();
    }

    public static void changePlaylistToNumber(int number) {
        try {
            Playlist playlist = PlaylistDao.getInstance().getByNumber(number);
            // An unknown number changes nothing and shows no message.
            if (playlist != null) {
                DisplayItemThread selectedThread;
                // Audio playlists go to the audio thread, all others to the main display thread.
                if (playlist.getMusic() == MusicType.AUDIO) {
                    selectedThread = PlatformDependentFactory.getAudioItemThread();
                } else {
                    selectedThread = PlatformDependentFactory.getMainItemThread();
                }
                selectedThread.getCurrentPlaylistResolver().setPlaylist(playlist.getId());
            }
        } catch (SQLException ex) {
            LOG.error("Can't change playlist", ex);
            Toast.makeText(ContextHolder.CONTEXT, Localization.getString("database_error"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void enterFullscreen() {
        ContextHolder.ACTIVITY.setFullscreen(true);
    }

    public static void runInfoScreen(DisplayItemThread instance) throws InterruptedException {
        String infoPage = new AboutHardwarePage(false).getPage();
        // The 3vmin font size scales the text with the smaller screen dimension; the version line
        // is appended after the hardware page.
        String html = "<html><head><style>*{font-size:3vmin} body{padding:2%; background-color: white}</style></head><body>" + infoPage
                + "<br><br><b>" + Localization.getString("version") + ":</b> "
                + BuildInfo.VERSION
                + "</body></html>";
        instance.getShowHelper().showHtml(html, null, null, false, -1);
        ItemCounter.addItem("Info");
        // Holds the info screen for 20 seconds unless the wait is interrupted.
        instance.sleep(20000);
    }

    public static void showFullscreen(InterruptableConsumer<DisplayItemThread> action) {
        final DisplayItemThread instance = PlatformDependentFactory.getMainItemThread();
        // Queues the work on the main display thread. ActionRunnable(3) is posted in finally, so
        // it is posted even when the action throws or is interrupted.
        instance.addToRun(() -> {
            ContextHolder.ACTIVITY.runOnUiThread(new ActionRunnable(2));
            try {
                action.run(instance);
            } finally {
                ContextHolder.ACTIVITY.runOnUiThread(new ActionRunnable(3));
            }
        });
    }

    public static void showHelp() {
        showFullscreen(ActionHelper::runHelpScreen);
    }

    public static void showInfo() {
        showFullscreen(ActionHelper::runInfoScreen);
    }

    public static void showSettingsActivity() {
        try {
            // Failures to start the screen are only logged.
            ContextHolder.CONTEXT.startActivity(new Intent(ContextHolder.CONTEXT, SettingsActivity.class));
        } catch (Exception ex) {
            LOG.error("Can't show settings", ex);
        }
    }

    public static void showWebSettingsActivity() {
        try {
            ContextHolder.CONTEXT.startActivity(new Intent(ContextHolder.CONTEXT, AdvancedSettingsActivity.class));
        } catch (Exception ex) {
            LOG.error("Can't show settings", ex);
        }
    }

    public static void toggleFullscreen() {
        // Reads the current state each time, so repeated calls alternate.
        ContextHolder.ACTIVITY.setFullscreen(!ContextHolder.ACTIVITY.isFullscreen());
    }
}
