/*
 * Reacts to removable storage appearing or disappearing and, depending on the USB mount setting,
 * either copies the medium's files into the content directory or plays them in place. Media
 * broadcasts arrive in onReceive, while checkStorageList detects changes by comparing storage list
 * snapshots; both paths end in mediaMounted or mediaUnmounted, which share the mounted flag and
 * mountedFolder. Only one medium is handled at a time, because mediaMounted returns early until an
 * unmount clears the flag. Copying runs as a CopyAction queued on the main display thread, which
 * shows progress HTML, applies optional setup.csv rules and counts copied, skipped and failed
 * files.
 */
package sk.dorvedor.slideshow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileConfig;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.UsbMountAction;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.http.page.AbstractTemplatePage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.InfiniteItemPlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.InterruptableRunnable;
import sk.dorvedor.slideshow.utils.MountedStorageUtils;
import sk.dorvedor.slideshow.utils.StorageInfo;
import sk.dorvedor.slideshow.utils.ZipUtils;

public class MountListener extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(MountListener.class);
    /**
     * The receiver currently registered with the activity; replaced on each registration and
     * cleared on unregistration, and read by the static helpers isMounted and
     * getMountedFolderFiles.
     */
    public static MountListener INSTANCE;
    /**
     * Volatile so that a change made on one thread is visible to readers such as isMounted on
     * another.
     */
    private volatile boolean mounted;
    private File mountedFolder;
    /**
     * Last storage snapshot taken by checkStorageList; null means there is no baseline yet, so the
     * next call only records one.
     */
    private List<StorageInfo> storageList;

    /**
     * Any earlier receiver is unregistered before the new one is created, so at most one instance
     * listens at a time.
     */
    public static void registerMountListener(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry file: URIs, and a filter without this scheme would not match
        // them.
        filter.addDataScheme("file");
        unregisterMountListener(activity);
        INSTANCE = new MountListener();
        activity.registerReceiver(INSTANCE, filter);
    }

    public static void unregisterMountListener(Activity activity) {
        if (INSTANCE != null) {
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // this is only logged, and INSTANCE is cleared either way.
                activity.unregisterReceiver(INSTANCE);
            } catch (IllegalArgumentException e) {
                LOG.warn("Error while unregistering receiver: {}", e.toString());
            }
            INSTANCE = null;
        }
    }

    /**
     * Polling counterpart to onReceive that detects storage changes by list size. For example,
     * with a previous snapshot of 2 entries and a current one of 3, the one new entry is mounted
     * on the UI thread; a drop to 1 entry triggers an unmount; an unchanged count does nothing
     * except replace the snapshot.
     */
    public void checkStorageList() {
        UsbMountAction action = UserSettings.USB_MOUNT_ACTION.getEnum(UsbMountAction.class);
        // With the action set to DO_NOTHING and nothing mounted, the baseline is dropped, so
        // turning the action on later starts from a fresh snapshot instead of reporting old media
        // as new.
        if (action == UsbMountAction.DO_NOTHING && !mounted) {
            storageList = null;
            return;
        }
        List<StorageInfo> currentStorage = MountedStorageUtils.getStorageList();
        if (storageList != null) {
            if (currentStorage.size() > storageList.size()) {
                if (action != UsbMountAction.DO_NOTHING) {
                    List<StorageInfo> newStorage = new ArrayList<>(currentStorage);
                    // removeAll matches entries by equals, so this relies on StorageInfo equality
                    // to tell old media from new.
                    newStorage.removeAll(storageList); //remains only new storage mediums
                    ContextHolder.CONTEXT.runOnUiThread(() -> mountFirstStorage(action, newStorage));
                }
            } else if (storageList.size() > currentStorage.size()) {
                mediaUnmounted();
            }
        }
        storageList = currentStorage;
    }

    private void mountFirstStorage(UsbMountAction action, List<StorageInfo> currentStorage) {
        mediaMounted(action, null, "path://" + currentStorage.get(0).getPath());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final UsbMountAction usbMountAction = UserSettings.USB_MOUNT_ACTION.getEnum(UsbMountAction.class);
        // Mount broadcasts are ignored when the action is DO_NOTHING, whereas eject and removal
        // are always handled so that an existing mount is still released.
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED) && usbMountAction != UsbMountAction.DO_NOTHING) {
            mediaMounted(usbMountAction, action, intent.getDataString());
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
            mediaUnmounted();
        }
    }

    private void mediaMounted(UsbMountAction action, String intentAction, String path) {
        if (path == null) {
            LOG.error("Received null path in intent");
            return;
        }
        String folderPath = path.substring(7);
        LOG.info("USB media inserted: {} based on action={}, previously mounted={}",
                path, intentAction, mounted
        );
        // The flag is checked only after the path is logged, so repeated mount events are still
        // visible in the log.
        if (mounted) {
            return;
        }
        File mountedFolder = findMountedFolder(folderPath);
        if (mountedFolder == null) {
            LOG.warn("No USB flash drive found");
            return;
        }

        mounted = true;
        this.mountedFolder = mountedFolder;
        Toast.makeText(ContextHolder.CONTEXT, Localization.getString("usb_storage_loading"), Toast.LENGTH_SHORT).show();

        //Start copy process or play folder
        DisplayItemThread mainItemThread = PlatformDependentFactory.getMainItemThread();
        if (action == UsbMountAction.COPY || action == UsbMountAction.DELETE_COPY) {
            mainItemThread.addToRun(new CopyAction(mountedFolder, action, mainItemThread));
        } else if (action == UsbMountAction.PLAY) {
            // Item covering every file in the folder, ordered alphabetically; its content path
            // needs the trailing slash so file names can be appended directly.
            Item item = new Item(Long.MIN_VALUE, "*", ItemType.ALPHABETICALLY, "From USB");
            item.setContentPath(mountedFolder.getAbsolutePath() + "/");
            MusicType musicType = MusicType.VIDEO;
            mainItemThread.getCurrentPlaylistResolver().setPlaylist(
                    new InfiniteItemPlaylistWrapper(item, musicType, 11));
        }
    }

    private void mediaUnmounted() {
        LOG.info("USB media removed (previously mounted={})", mounted);
        if (mounted) {
            // Only PLAY mode installed a playlist, so only then is it cleared; the setting is read
            // again here, so a setting changed while mounted decides this.
            if (UserSettings.USB_MOUNT_ACTION.getEnum(UsbMountAction.class) == UsbMountAction.PLAY) {
                PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver().clearSetPlaylist();
            }
            mounted = false;
            mountedFolder = null;
        }
    }

    /**
     * Resolves the folder to copy or play from. An absolute USB_COPY_FOLDER setting is the only
     * candidate and is used as is; otherwise the broadcast folder and then the fixed mount points
     * are tried in order, each joined with "/" plus the setting, e.g. "slides" under
     * "/mnt/usbhost1" gives "/mnt/usbhost1/slides".
     */
    private File findMountedFolder(String foundFolder) {
        String lookup = UserSettings.USB_COPY_FOLDER.getString();
        if (lookup == null || lookup.isEmpty()) {
            lookup = "";
        }
        String[] possibleMatches;
        String withoutRoot;
        if (lookup.startsWith("/")) {
            possibleMatches = new String[]{lookup};
            withoutRoot = "";
        } else {
            possibleMatches = new String[]{foundFolder, "/mnt/usb_storage/USB_DISK0/udisk0", "/mnt/usbhost1", "/mnt/sda/sda1"};
            withoutRoot = "/" + lookup;
        }

        for (String possibleMatch : possibleMatches) {
            File file = new File(possibleMatch);
            if (!file.isDirectory()) {
                continue;
            }
            LOG.debug("Possible match for mount point: {}", file.getAbsolutePath());
            file = new File(file, withoutRoot);
            if (!file.isDirectory()) {
                LOG.debug("Incorrect match, target folder doesn't exist: {}", file.getAbsolutePath());
                continue;
            }
            // An empty directory ends the search with null at once; later candidates are not
            // tried.
            if (file.listFiles().length < 1) { //Nothing copied folder is empty
                LOG.debug("Incorrect match, empty directory: {}", file.getAbsolutePath());
                showNoFileToast();
                return null;
            }
            // A path containing "external" is rejected without a toast, and the search stops
            // there.
            if (file.getAbsolutePath().contains("external")) {
                LOG.debug("Incorrect match, possibly SD card: {}", file.getAbsolutePath());
                return null;
            }
            LOG.debug("Directory on USB flash drive found: {}", file.getAbsolutePath());
            return file;
        }

        String text;
        // withoutRoot is empty only for an absolute setting, so that case gets the general message
        // and a relative setting gets the folder-specific one.
        if (withoutRoot.isEmpty()) {
            text = Localization.getString("usb_storage_not_found");
        } else {
            text = Localization.getString("usb_storage_not_found_folder");
        }
        Toast.makeText(ContextHolder.CONTEXT, text, Toast.LENGTH_SHORT).show();
        return null;
    }

    static void showUsbEmptyToast() {
        Toast.makeText(ContextHolder.CONTEXT, Localization.getString("usb_storage_empty"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to the UI thread because it is also called from the copy thread, where Toast cannot be
     * shown directly.
     */
    private static void showNoFileToast() {
        ContextHolder.CONTEXT.runOnUiThread(MountListener::showUsbEmptyToast);
    }

    public static int getMountedFolderFiles() {
        if (INSTANCE == null || INSTANCE.mountedFolder == null) {
            return 0;
        }
        // Counts only regular files directly inside the folder; subdirectories and their contents
        // are not included.
        File[] files = INSTANCE.mountedFolder.listFiles((FileFilter) FileFileFilter.FILE);
        return files == null ? 0 : files.length;
    }

    public static boolean isMounted() {
        return INSTANCE != null && INSTANCE.mounted;
    }

    /**
     * Queued on the main display thread. It lists the medium, reads setup.csv, optionally empties
     * the target, copies recursively, then shows the totals and clears the screen. The counters
     * are updated as files are processed and feed both the progress HTML and the final toast.
     */
    static class CopyAction implements InterruptableRunnable {

        private final File folder;
        private final FileDataParser fileDataParser = new FileDataParser(new File(FileConstants.CONTENT_PATH));
        private final UsbMountAction action;
        private final DisplayItemThread itemThread;
        private long lastMessageRefresh;
        private int copied = 0, skipped = 0, failed = 0;

        private static String getTargetFolderPath(File target) {
            // FilenameUtils.normalize resolves "." and ".." and returns null when ".." would climb
            // above the root; the added trailing slash lets callers use the result as a prefix for
            // startsWith and replace.
            String targetFolderPath = FilenameUtils.normalize(target.getAbsolutePath());
            if (targetFolderPath != null && !targetFolderPath.endsWith("/")) {
                targetFolderPath += "/";
            }
            return targetFolderPath;
        }

        private CopyAction(File folder, UsbMountAction action, DisplayItemThread itemThread) {
            this.folder = folder;
            this.action = action;
            this.itemThread = itemThread;
        }

        @Override
        public void run() throws InterruptedException {
            LOG.debug("Starting copying files from USB media");
            showMessage(false, null);
            itemThread.sleep(500); //Wait a little bit
            File[] files = folder.listFiles();
            if (files == null || files.length == 0) {
                showNoFileToast();
                showMessage(true, null);
                itemThread.sleep(2500); //Wait 2.5s
                return;
            }
            if (!initFileDataParser()) {
                showMessage(true, null);
                itemThread.sleep(2500); //Wait 2.5s
                return;
            }
            // An empty or relative target setting resolves inside the content directory; a value
            // such as "../x" normalizes to a path outside it and fails the check below.
            File target = new File(FileConstants.CONTENT_PATH, UserSettings.USB_TARGET_FOLDER.getString());
            String targetFolderPath = getTargetFolderPath(target);

            //Just to make sure that this algorithm won't copy something outside of content directory
            if (targetFolderPath == null || !targetFolderPath.startsWith(FileConstants.CONTENT_PATH)) {
                LOG.error("Can't break out of content directory: {}", targetFolderPath);
                return;
            }

            //Delete everything in target dir first (if it will copy something)
            if (action == UsbMountAction.DELETE_COPY && !fileDataParser.isKeepFiles()) {
                try {
                    LOG.debug("Deleting all files in the internal storage '{}'", target.getAbsolutePath());
                    if (target.exists()) {
                        FileUtils.cleanDirectory(target);
                    }
                } catch (Exception e) {
                    LOG.error("Can't delete files", e);
                }
            }

            //Copy files
            copyFilesNested(files, targetFolderPath, targetFolderPath);
            LOG.info("Finished copying files from USB media (copied={}, skipped={}, failed={})",
                    copied, skipped, failed);
            showMessage(true, null);
            showFinishedToast();
            itemThread.sleep(2500); //Wait 2.5s
            // Called after the copy loop, once every file has been checked against the parsed
            // configuration.
            fileDataParser.finalizeProcessing();
            itemThread.getShowHelper().clearScreen();
        }

        private String buildHtml(boolean done, String currentMedia) {
            VelocityContext context = new VelocityContext();
            context.put("copied", copied);
            context.put("skipped", skipped);
            context.put("failed", failed);
            context.put("currentMedia", currentMedia);
            context.put("usbMountAction", action);
            context.put("done", done);
            Template template = AbstractTemplatePage.getVelocity().getTemplate("/templates/internal/usb-copy.vm");
            StringWriter writer = new StringWriter(256);
            template.merge(context, writer);
            return writer.toString();
        }

        private void showMessage(boolean finished, String currentlyCopied) {
            //Refresh no more than once per 0.8 s (except last refresh)
            long refreshNanoTime = System.nanoTime();
            // Calls with finished set to true always render, so the final totals are never
            // suppressed.
            if (!finished && (refreshNanoTime - lastMessageRefresh < 800_000_000L)) {
                return;
            }
            // Only progress messages naming a file restart the throttle window.
            if (currentlyCopied != null) {
                lastMessageRefresh = refreshNanoTime;
            }
            String html = buildHtml(finished, currentlyCopied);
            // The -1 and false arguments are passed unchanged to showHtml together with the
            // rendered template.
            itemThread.getShowHelper().showHtml(html, null, null, false, -1);
        }

        private void showFinishedToast() {
            ContextHolder.CONTEXT.runOnUiThread(this::showFinishedToastNow);
        }

        void showFinishedToastNow() {
            // Appends " (<copied> <noun>)", with the noun chosen by getStringForNumber for the
            // count.
            StringBuilder builder = new StringBuilder(Localization.getString("usb_storage_finished"));
            builder.append(" (")
                    .append(copied).append(' ')
                    .append(Localization.getStringForNumber("file", copied))
                    .append(')');
            Toast.makeText(ContextHolder.CONTEXT, builder.toString(), Toast.LENGTH_SHORT).show();
        }

        /**
         * Returns true when there is no setup.csv or it parses; a DontProcessException or
         * IOException stops the copy and shows the finished toast with zero files.
         */
        private boolean initFileDataParser() {
            File setupCsv = new File(folder, "setup.csv");
            if (!setupCsv.exists()) {
                return true;
            }
            try (InputStream stream = new FileInputStream(setupCsv)) {
                fileDataParser.parseCsv(stream);
                return true;
            } catch (DontProcessException e) {
                LOG.error("Won't copy files from USB media: {}", e.getMessage());
            } catch (IOException e) {
                LOG.error("Can't copy files from USB media", e);
            }
            showFinishedToast();
            return false;
        }

        /**
         * parentPath is the target-side directory of the current level. For a target root
         * "/c/usb/" and a file "a/img.jpg" on the medium, thisFile is "/c/usb/a/img.jpg" and
         * whereToCopy is "a/img.jpg", the key used to look up setup.csv rules.
         */
        private void copyFilesNested(File[] files, String parentPath, String targetFolderPath) {
            if (!parentPath.endsWith("/")) {
                parentPath += "/";
            }
            for (File file : files) {
                File thisFile = new File(parentPath, file.getName());
                String whereToCopy = thisFile.getAbsolutePath().replace(targetFolderPath, "");
                FileConfig config = fileDataParser.getFileDates(whereToCopy);
                FileData fileData = null;
                if (config != null) {
                    // The expiry check comes before the directory test, so an expired directory
                    // entry skips the whole subtree.
                    if (config.isExpired()) {
                        skipped++;
                        showMessage(false, file.getName());
                        continue;
                    } else {
                        // The database record stores the path relative to the content directory.
                        fileData = config.toFileData(thisFile.getAbsolutePath().replace(FileConstants.CONTENT_PATH, ""));
                    }
                }
                if (file.isDirectory()) {
                    // listFiles returns null when the directory cannot be read, and such a
                    // directory is skipped.
                    File[] listFiles = file.listFiles();
                    String targetPath = parentPath + file.getName() + "/";
                    if (listFiles != null) {
                        copyFilesNested(listFiles, targetPath, targetFolderPath);
                    }
                } else {
                    showMessage(false, file.getName() + formatFileSize(file.length()));
                    String fileExt = FileUtils2.getExtension(file.getName());
                    // When checkConfig returns true the file is neither copied nor counted.
                    if (fileDataParser.checkConfig(whereToCopy, file)) {
                        //Nothing to copy
                    } else if (FileConstants.ARCHIVE_EXTENSIONS.contains(fileExt)) {
                        // Archives are unpacked into the current target directory and counted as
                        // one copied or failed item, whatever they contain.
                        if (ZipUtils.unpack(file, new File(parentPath), false) != null) {
                            copied++;
                        } else {
                            failed++;
                        }
                    } else if (!"setup.csv".equals(file.getName())) {
                        if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                                && !FileConstants.ALL_EXTENSIONS.contains(fileExt)) {
                            skipped++;
                        } else {
                            copyFile(file, thisFile, fileData);
                        }
                    }
                }
            }
        }

        /**
         * Uses binary units and the UI locale, so 1023 gives " (1023 B)", 1024 gives " (1.0 KB)"
         * and 1536 gives " (1.5 KB)", with the locale's decimal separator.
         */
        private String formatFileSize(long len) {
            if (len < 1024L) {
                return String.format(Localization.getLanguage().getLocale(), " (%d B)", len);
            } else if (len < 1024L * 1024L) {
                return String.format(Localization.getLanguage().getLocale(), " (%.1f KB)", len / 1024F);
            } else if (len < 1024L * 1024L * 1024L) {
                return String.format(Localization.getLanguage().getLocale(), " (%.1f MB)", len / (1024L * 1024L + 0F));
            } else {
                return String.format(Localization.getLanguage().getLocale(), " (%.1f GB)", len / (1024L * 1024L * 1024L + 0F));
            }
        }

        private void copyFile(File from, File to, FileData fileData) {
            try {
                FileUtils.copyFile(from, to);
                // The record is written only after the copy succeeds; a database error after a
                // successful copy still counts the file as failed.
                if (fileData != null) {
                    FileDataDao.getInstance().createOrUpdate(fileData);
                }
                copied++;
            } catch (IOException | SQLException e) {
                LOG.error("Can't copy file '" + from.getName() + "'", e);
                failed++;
            }
        }
    }
}
