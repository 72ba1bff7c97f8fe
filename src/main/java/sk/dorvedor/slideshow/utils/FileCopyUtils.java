package sk.dorvedor.slideshow.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Copies a file chosen on the device (result of ACTION_GET_CONTENT) into the content folder.
 */
public class FileCopyUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileCopyUtils.class);

    private FileCopyUtils() {
    }

    /**
     * Copies the content of the intent's Uri into the content folder under its display name, on a
     * background thread, then reports the result on the UI thread. An existing file of the same
     * name is overwritten.
     *
     * @param data result intent carrying the Uri
     */
    public static void copyFile(final Intent data) {
        // The activity is captured once, so the thread and the UI callback use the same instance
        // even if ContextHolder changes.
        final Activity activity = ContextHolder.ACTIVITY;
        // The copy runs off the UI thread because reading a content Uri may be slow or remote.
        new Thread(() -> {
            File target = null;
            String error = null;
            try {
                Uri uri = data.getData();
                // Characters not allowed in names, '/' included, become '_', so the display name
                // forms a single path element. The saved name may therefore differ from the chosen
                // one.
                target = new File(FileConstants.CONTENT_PATH, FileUtils2.encodeFileName(getDisplayName(activity, uri)));
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        throw new IOException("Can't open " + uri);
                    }
                    FileUtils.copyInputStreamToFile(in, target);
                }
            } catch (IOException | SecurityException ex) {
                LOG.warn("Can't copy file {} to the content folder", data.getData(), ex);
                error = ex.toString();
            }
            // Effectively final copies are needed because the lambda can't capture the reassigned
            // locals.
            final File file = target;
            final String message = error;
            // Toasts must be shown on the UI thread.
            activity.runOnUiThread(() -> handleCopiedFile(activity, data, file, message));
        }, "File copy").start();
    }

    /**
     * Tells the user how the copy ended.
     *
     * @param activity activity showing the message
     * @param data result intent the file came from
     * @param file copied file
     * @param error error text, or null when the copy succeeded
     */
    public static void handleCopiedFile(final Activity activity, final Intent data, final File file, final String error) {
        if (error == null) {
            LOG.info("Copied {} to '{}'", data.getData(), file);
            Toast.makeText(activity, Localization.getString("file_saved") + ": " + file.getName(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, Localization.getString("error_processing") + ": " + error, Toast.LENGTH_LONG).show();
        }
    }

    private static String getDisplayName(final Activity activity, final Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Some providers give no display name row or a null value; the last path segment is
            // used then.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }
}
