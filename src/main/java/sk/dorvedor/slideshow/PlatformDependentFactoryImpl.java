/*
 * Implements the Android side of the platform factory's Internal hooks, mostly by delegating to
 * static helpers or to the GUI creator of the activity held in ContextHolder. init() stores a new
 * instance in INSTANCE. Several methods read ContextHolder.ACTIVITY and its GUI creator without a
 * check, so they depend on the activity being set; only getAllItemThreadsInternal and
 * getAudioItemThreadInternal tolerate its absence. Reboot and update choose a path by device
 * model, brand, root and device-admin state, using a broadcast to another component, a shell
 * command or the PackageInstaller session API.
 */
package sk.dorvedor.slideshow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.exception.BrowserNotFoundException;
import sk.dorvedor.slideshow.gui.AudioItemThread;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.gui.PlaylistPanel;
import sk.dorvedor.slideshow.http.ResponderImpl;
import sk.dorvedor.slideshow.http.WsResponder;
import sk.dorvedor.slideshow.music.MusicPlayerImpl;
import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.network.NetworkInfoResolver;
import sk.dorvedor.slideshow.network.WiFiHelper;
import sk.dorvedor.slideshow.serial.SerialService;
import sk.dorvedor.slideshow.serial.SerialServiceImpl;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.DeviceOwnerUtils;
import sk.dorvedor.slideshow.utils.FontUtils;
import sk.dorvedor.slideshow.utils.MediaUtilsImpl;
import sk.dorvedor.slideshow.utils.MountedStorageUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.StorageInfo;
import sk.dorvedor.slideshow.utils.VideoInputUtils;

/**
 * Platform dependent external API implementation
 */
public class PlatformDependentFactoryImpl extends PlatformDependentFactory {

    private static final Logger LOG = LoggerFactory.getLogger(PlatformDependentFactoryImpl.class);

    /**
     * Reloads screen layout (to be called on UI thread)
     */
    public static void reloadScreenLayoutOnUiThread() {
        // Calls reload directly with no thread switch, unlike reloadScreenLayoutInternal, which
        // posts the same call through runOnUiThread.
        ContextHolder.ACTIVITY.getGuiCreator().reload();
    }

    /**
     * Initializes class
     */
    public static void init() {
        // Each call creates a new object and replaces whatever instance was stored before.
        INSTANCE = new PlatformDependentFactoryImpl();
    }

    @Override
    protected void connectToWiFiInternal(List<String> networkPasswordList) {
        WiFiHelper.connectToNetwork(networkPasswordList);
    }

    @Override
    protected List<Couple<PanelItem, ItemThread>> getAllItemThreadsInternal() {
        // Returns an empty mutable list instead of null when there is no activity or GUI creator,
        // so callers can iterate without a null check.
        if (ContextHolder.ACTIVITY == null || ContextHolder.ACTIVITY.getGuiCreator() == null) {
            return new ArrayList<>();
        }
        final List<Couple<PanelItem, ItemThread>> resultList = ContextHolder.ACTIVITY.getGuiCreator().getAllDisplayItemThreads();
        // The audio thread belongs to no playlist panel, so it is paired with a null panel. The
        // list from the GUI creator is changed in place, so it must be mutable.
        resultList.add(new Couple<>(null, ContextHolder.ACTIVITY.getAudioItemThread()));
        return resultList;
    }

    @Override
    protected ApiService getApiServiceInternal() {
        // A new object is built on every call; this class caches none of the services it returns.
        return new ApiServiceImpl();
    }

    @Override
    protected AudioItemThread getAudioItemThreadInternal() {
        if (ContextHolder.ACTIVITY == null) {
            return null;
        }
        return ContextHolder.ACTIVITY.getAudioItemThread();
    }

    @Override
    protected List<String> getAvailableFontsInternal() {
        return FontUtils.getAvailableFonts();
    }

    @Override
    protected File getCacheDirInternal() {
        return ContextHolder.CONTEXT.getCacheDir();
    }

    @Override
    protected String getDeviceIdInternal() {
        return ContextHolder.getDeviceId();
    }

    @Override
    protected InitializerImpl getInitializerInternal() {
        return new InitializerImpl();
    }

    @Override
    protected DisplayItemThread getItemThreadInternal(int playlistPanelId) {
        final PlaylistPanel playlistPanel = ContextHolder.ACTIVITY.getGuiCreator().getPlaylistPanelById(playlistPanelId);
        // Returns null when no panel has this id.
        return playlistPanel != null ? playlistPanel.getItemThread() : null;
    }

    @Override
    protected DisplayItemThread getItemThreadInternal(String playlistPanelName) {
        final PlaylistPanel playlistPanel = ContextHolder.ACTIVITY.getGuiCreator().getPlaylistPanelByName(playlistPanelName);
        // Returns null when no panel has this name.
        return playlistPanel != null ? playlistPanel.getItemThread() : null;
    }

    @Override
    protected DisplayItemThread getMainItemThreadInternal() {
        PlaylistPanel playlistPanel = ContextHolder.ACTIVITY.getGuiCreator().getMainPlaylistPanel();
        // Returns null when the layout has no main panel.
        return playlistPanel != null ? playlistPanel.getItemThread() : null;
    }

    @Override
    protected MediaUtilsImpl getMediaUtilsInternal() {
        return new MediaUtilsImpl();
    }

    @Override
    protected MusicPlayerImpl getMusicPlayerInternal(ItemThread thread) {
        return new MusicPlayerImpl(thread);
    }

    @Override
    protected NetworkInfo getNetworkInfoInternal() {
        return NetworkInfoResolver.getInfo();
    }

    @Override
    protected ResponderImpl getResponderInternal(AccessUser accessUser, boolean trustedLocation) {
        return new ResponderImpl(accessUser, trustedLocation);
    }

    @Override
    protected Couple<Integer, Integer> getScreenResolutionInternal() {
        return ContextHolder.ACTIVITY.getGuiCreator().getResolution();
    }

    @Override
    protected SerialService getSerialServiceInternal(SerialService.SerialReadListener listener, String portName, int baudRate, int dataBits,
            int stopBits, int parity) {
        return new SerialServiceImpl(listener, portName, baudRate, dataBits, stopBits, parity);
    }

    @Override
    protected List<StorageInfo> getStorageListWithInternalInternal() {
        return MountedStorageUtils.getStorageListWithInternal();
    }

    @Override
    protected int getVersionCodeInternal() {
        // Hard-coded here rather than read from the package manager.
        return 5000254;
    }

    @Override
    protected List<Couple<String, String>> getVideoInputListInternal() {
        return VideoInputUtils.getInputList();
    }

    @Override
    protected NanoWSD.WebSocket getWsResponderInternal(NanoHTTPD.IHTTPSession session) {
        return new WsResponder(session);
    }

    @Override
    protected boolean hasCameraPermissionInternal() {
        // True only for PERMISSION_GRANTED; a denied permission gives false.
        return ContextCompat.checkSelfPermission(ContextHolder.CONTEXT, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected boolean hasLockTaskPackagesInternal() {
        return DeviceOwnerUtils.hasLockTaskPackages();
    }

    @Override
    protected void initKeyboardListenerInternal() {
        KeyboardListener.init();
    }

    @Override
    protected boolean isDeviceAdminAppInternal() {
        return DeviceOwnerUtils.isDeviceAdminApp();
    }

    @Override
    protected boolean isStartAtBootAllowedInternal() {
        // Settings.canDrawOverlays exists only from API 23 (M), so older releases always allow
        // start at boot. From M on, the result depends on whether the overlay permission is
        // granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(ContextHolder.ACTIVITY);
    }

    @Override
    protected void openInBrowserInternal(String url) {
        // ACTION_VIEW lets the system pick any app that handles the URL.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            ContextHolder.ACTIVITY.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Both platform failures, no handler and denied start, are rethrown as a single
            // BrowserNotFoundException.
            throw new BrowserNotFoundException("Can't open browser in Android", e);
        }
    }

    @Override
    protected void rebootInternal() {
        LOG.info("Rebooting device");
        // On this model the reboot is requested by broadcast with cmd=reboot instead of through
        // the shell.
        if (Build.MODEL.equals("Z9X")) {
            final Intent intent = new Intent("zidoo.poser.off.action");
            intent.putExtra("cmd", "reboot");
            ContextHolder.CONTEXT.sendBroadcast(intent);
        } else {
            try {
                // sync flushes file system buffers before reboot. A nonzero exit value is only
                // logged, so the method never reports failure to its caller.
                int exitValue = Shell.process("sync;reboot");
                if (exitValue != 0) {
                    LOG.warn("Can't reboot, returned {}", exitValue);
                }
            } catch (InterruptedException e) {
                LOG.warn("Can't reboot device", e);
                // Restores the interrupt flag that catching InterruptedException cleared, so code
                // further up can still see it.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOG.warn("Can't reboot device", e);
            }
        }
    }

    @Override
    protected void reloadAppInternal() {
        LOG.info("Reloading application");
        // ProcessPhoenix restarts the application's process.
        ProcessPhoenix.triggerRebirth(ContextHolder.CONTEXT);
    }

    @Override
    protected void reloadFontsInternal() {
        FontUtils.refreshAvailableFonts();
    }

    @Override
    protected void reloadScreenLayoutInternal() {
        // Only posts the reload, so this returns before the layout has actually been reloaded.
        ContextHolder.ACTIVITY.runOnUiThread(() -> ContextHolder.ACTIVITY.getGuiCreator().reload());
    }

    @Override
    protected void unMuteGuiCreatorInternal() {
        ContextHolder.ACTIVITY.getGuiCreator().unMute();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected boolean updateInternal(String apkPath) {
        // Checks run in order: the model check, then the brand check without root, then false for
        // a rooted or non-device-admin app. Only a device admin without root reaches the
        // PackageInstaller code. For example, a rooted device of that brand skips the brand branch
        // and returns false.
        if (Build.MODEL.equals("Z9X")) {
            final Bundle bundle = new Bundle();
            bundle.putString("InstallPath", apkPath);
            final Intent intent = new Intent();
            intent.setAction("zidoo.busybox.action");
            intent.putExtra("cmd", "InstallApk");
            intent.putExtra("parameter", bundle);
            ContextHolder.CONTEXT.sendBroadcast(intent);
            // True means the broadcast was sent, not that the install succeeded.
            return true;
        } else if (Build.BRAND.equalsIgnoreCase("Philips") && !Shell.isRootEnabled()) {
            /// Philips
            Intent intent = new Intent();
            intent.setAction("php.intent.action.UPDATE_APK");
            intent.putExtra("filePath", apkPath);
            intent.putExtra("keep", false);
            intent.putExtra("packageName", "sk.dorvedor.slideshow");
            intent.putExtra("activityName", "sk.dorvedor.slideshow.SlideshowActivity");
            intent.putExtra("isAllowDowngrade", true);
            // FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
            intent.addFlags(16777216);
            // As in the branch above, the result is fire-and-forget, and true is returned without
            // confirmation.
            ContextHolder.CONTEXT.sendBroadcast(intent);
            return true;
        } else if (Shell.isRootEnabled() || !DeviceOwnerUtils.isDeviceAdminApp()) {
            // Package installer is used only by a device admin app without root
            return false;
        }
        try {
            PackageManager packageManager = ContextHolder.CONTEXT.getPackageManager();
            PackageInstaller packageInstaller = packageManager.getPackageInstaller();
            String packageName = ContextHolder.CONTEXT.getPackageName();

            // A full install session with this app's own package name, so the APK replaces the
            // running app.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            // createSession returns a session id, which openSession turns into a writable session.
            PackageInstaller.Session session = packageInstaller.openSession(packageInstaller.createSession(params));
            File apkFile = new File(apkPath);
            // The file's name becomes the entry name in the session, and its length tells the
            // installer how many bytes to expect.
            try (OutputStream os = session.openWrite(apkFile.getName(), 0, apkFile.length()); FileInputStream fis = new FileInputStream(apkFile)) {
                IOUtils.copy(fis, os);
                // fsync makes sure the written bytes are persisted before the stream closes and
                // the session is committed.
                session.fsync(os);
            }

            // The launch intent for this package, wrapped in a PendingIntent, is what commit
            // receives as its status target.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);

            PendingIntent pendingIntent = PendingIntent.getActivity(ContextHolder.CONTEXT, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

            LOG.info("Starting update through package installer");
            // commit hands the install to the system asynchronously, so true means committed, not
            // installed.
            session.commit(pendingIntent.getIntentSender());
            session.close();
            return true;
        } catch (IOException e) {
            // Only IOException is caught here; it is logged, and the method falls through to
            // return false.
            LOG.warn("Can't install app over package installer", e);
        }
        return false;
    }

}
