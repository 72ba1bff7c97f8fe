package sk.dorvedor.slideshow;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Points the app's files (settings.xml, the database, content) at a test folder, the way
 * StartupActivity does on a device: the folder becomes the external storage and
 * {@link InitializerImpl#setFilePaths()} derives every path from it. Run inside Robolectric.
 */
public final class TempStorage {

    private TempStorage() {
    }

    /**
     * Order matters here. The storage directory and its mounted state are set before setFilePaths
     * derives every path from them.
     */
    public static void use(final File folder) throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContextHolder.CONTEXT = Robolectric.buildActivity(Activity.class).create().get();
        InitializerImpl.setFilePaths();
    }
}
