package sk.dorvedor.slideshow.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;

/**
 * Lists the mounted storages: removable SD cards and USB drives, and the internal (primary)
 * storage, which has an empty path.
 */
public class MountedStorageUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MountedStorageUtils.class);

    private MountedStorageUtils() {
    }

    /**
     * @return mounted storages other than the internal one, with space in MB
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> result = new ArrayList<>();
        for (String path : getExternalPaths()) {
            result.add(createInfo(path, new File(path)));
        }
        return result;
    }

    /**
     * @return the internal storage (empty path) followed by {@link #getStorageList()}
     */
    public static List<StorageInfo> getStorageListWithInternal() {
        List<StorageInfo> result = new ArrayList<>();
        result.add(createInfo("", Environment.getExternalStorageDirectory()));
        result.addAll(getStorageList());
        return result;
    }

    /**
     * @param freePercent free space in percent
     * @return CSS color for showing it: red below 10 %, orange below 25 %, else green
     */
    public static String getFreeStorageColor(final int freePercent) {
        if (freePercent < 10) {
            return "#c00";
        }
        // 9 gives red, 10 to 24 give orange, and 25 and up give green.
        return freePercent < 25 ? "#e80" : "#070";
    }

    private static StorageInfo createInfo(final String path, final File dir) {
        // Integer division rounds down, so 1610612736 bytes give 1536 MB. Read-only means the app
        // cannot write to the root.
        return new StorageInfo(path, !dir.canWrite(), dir.getUsableSpace() / 1024 / 1024, dir.getTotalSpace() / 1024 / 1024);
    }

    private static List<String> getExternalPaths() {
        List<String> paths = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only mounted or read-only mounted non-primary volumes are listed. The primary one is
            // added by getStorageListWithInternal.
            StorageManager storageManager = (StorageManager) ContextHolder.CONTEXT.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                String state = volume.getState();
                if (volume.isPrimary() || !(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
                    continue;
                }
                String path = getPath(volume);
                if (path != null) {
                    paths.add(path);
                }
            }
        } else {
            // The app's folders on each storage are "<storage root>/Android/data/<package>/files";
            // the first one is on the primary storage.
            File[] dirs = ContextHolder.CONTEXT.getExternalFilesDirs(null);
            // Index 0 is the primary storage. A null entry is a storage not available now; it
            // becomes "", which has no match.
            for (int i = 1; i < dirs.length; i++) {
                String path = dirs[i] == null ? "" : dirs[i].getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                // The test is greater than 0, not -1, so a path starting with "/Android/data/"
                // gives no empty root. Example: "/storage/sdcard1/Android/data/p/files" gives
                // "/storage/sdcard1".
                if (index > 0) {
                    paths.add(path.substring(0, index));
                }
            }
        }
        return paths;
    }

    private static String getPath(final StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File directory = volume.getDirectory();
            // getDirectory is null when the volume is not mounted, and such volumes are left out.
            return directory == null ? null : directory.getAbsolutePath();
        }
        try {
            // Hidden before Android 11, but present since Android 4.
            return (String) StorageVolume.class.getMethod("getPath").invoke(volume);
        } catch (ReflectiveOperationException ex) {
            LOG.warn("Can't get path of storage {}", volume, ex);
            return null;
        }
    }
}
