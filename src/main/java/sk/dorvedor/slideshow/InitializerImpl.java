/*
 * Prepares the Android side of startup: it resolves and creates the storage directories, sets an
 * internal password on first install or update, keeps Wi-Fi awake, installs a process-wide
 * uncaught-exception handler and schedules the recurring background tasks. setFilePaths writes the
 * static FileConstants paths in a fixed order, because resolveContentPath falls back to MAIN_PATH,
 * which must already be set. The static Wi-Fi locks are created once and reused across calls.
 * Scheduled work is split between the two SlideshowActivity timers, and each java.util.Timer runs
 * its tasks one after another on a single thread.
 */
package sk.dorvedor.slideshow;

import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.http.page.DashboardPage;
import sk.dorvedor.slideshow.item.FileDataChecker;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.MountedStorageUtils;
import sk.dorvedor.slideshow.utils.SendInfoUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.StorageInfo;
import sk.dorvedor.slideshow.weather.WeatherReader;
import text.TextHelpers;

public class InitializerImpl extends Initializer {

    /**
     * Created lazily on the first lockWifi call and reused afterwards, so repeated calls neither
     * create a second lock nor acquire twice.
     */
    private static WifiManager.WifiLock wifiLock;
    private static WifiManager.MulticastLock wifiMulticastLock;

    //Resolves the content path, migrating the old "use external SD card" setting to a custom path
    private static String resolveContentPath() throws IOException {
        // The migration runs only when no custom path is stored and the old boolean flag is still
        // on.
        UserSettings externalStoragePath = UserSettings.EXTERNAL_STORAGE_PATH;
        if (StringUtils.isEmpty(externalStoragePath.getString())
                && UserSettings.USE_EXTERNAL_SDCARD.getBoolean()) {
            List<StorageInfo> storages = MountedStorageUtils.getStorageList();
            LOG.info("Migrating external storage path setting, using storageList: {}", storages);
            // With no mounted storage listed, the custom path stays empty and the default folder
            // is used below.
            if (!storages.isEmpty()) {
                externalStoragePath.setValue(storages.get(0).getPath());
            }
            // The old flag is cleared and saved even when no storage was found, so the migration
            // happens at most once.
            UserSettings.USE_EXTERNAL_SDCARD.setValue(Boolean.FALSE);
            UserSettings.save();
        }

        String externalStoragePathValue = externalStoragePath.getString();
        if (externalStoragePathValue != null && !externalStoragePathValue.isEmpty()) {
            String slideshowFolder = TextHelpers.concatTwoStrings(externalStoragePathValue, "/slideshow/");
            File slideshowFile = new File(slideshowFolder);
            // If the folder neither exists nor can be created, a warning is logged and the method
            // falls through to the default path rather than failing.
            if (slideshowFile.exists() || slideshowFile.mkdirs()) {
                LOG.debug("Using external storage for files: {}", slideshowFolder);
                return slideshowFolder;
            }
            LOG.warn("External storage set ({}), but folder couldn't be created", externalStoragePathValue);
        }

        // Relies on MAIN_PATH, which setFilePaths assigns before calling this method.
        return TextHelpers.buildTwoStrings(new StringBuilder(), FileConstants.MAIN_PATH, "slideshow/");
    }

    /**
     * Check, if new instance of application was started (first install or update). If so, set up
     * the internal password and the dashboard state.
     *
     * @see DashboardPage
     */
    public static void checkUpdate() {
        // A null stored build number means the app has never run before; any other mismatch means
        // an update.
        String oldBuildNumber = SystemSettings.getBuildNumber();
        String buildNumber = BuildInfo.BUILD;
        if (!buildNumber.equals(oldBuildNumber)) {
            Initializer.LOG.info("Slideshow was updated, old build was {}, new build is {}", oldBuildNumber, buildNumber);
            // A password is generated only when none is stored, so an update keeps the existing
            // one.
            if (SystemSettings.getInternalPassword() == null) {
                StringBuilder values = new StringBuilder(32);
                Random rand = new SecureRandom();
                for (int i = 0; i < 32; i++) {
                    // nextInt(74) returns 0 to 73, one index for each of the 74 characters in the
                    // string below, so each of the 32 characters comes from that set.
                    int num = rand.nextInt(74);
                    values.append("0123456789+-*,.;:[]()_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnoupqstuvwxyz".charAt(num));
                }
                SystemSettings.setInternalPassword(values.toString());
            }

            if (oldBuildNumber == null) {
                DashboardPage.setNewInstall();
            } else {
                DashboardPage.setUpdatedVersion();
            }
        }
    }

    /**
     * Copy an asset file to the storage.
     *
     * @param am       Asset manager
     * @param fileName Name of the file in assets
     * @param path     Destination path
     * @throws IOException
     */
    public static void copyAsset(final AssetManager am, final String fileName, final String path)
            throws IOException {
        // Try-with-resources closes both streams even if the copy throws, and FileOutputStream
        // replaces any existing file at path.
        try (InputStream input = am.open(fileName); OutputStream out = new FileOutputStream(path)) {
            IOUtils.copy(input, out);
        }
    }

    /**
     * Hide bottom menu (requires root).
     */
    public static void hideBottomMenu() {
        if (Shell.isRootEnabled()) {
            // Runs only on rooted devices; any failure is logged at debug level and otherwise
            // ignored.
            try {
                Shell.process("service call activity 42 s16 com.android.systemui");
            } catch (InterruptedException ex) {
                //Restore the interrupted status
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOG.debug("Can't hide bottom menu: " + e);
            }
        }
    }

    /**
     * Lock the wifi chip so that it stays awake.
     *
     * @param wm Wifi manager
     */
    public static void lockWifi(final WifiManager wm) {
        // Only acquires the locks when the setting is on; nothing in this class releases them.
        if (UserSettings.KEEP_WIFI_ON.getBoolean()) {
            //wifiLock
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "sk.dorvedor.slideshow");
            }
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
            //Multicast
            if (wifiMulticastLock == null) {
                wifiMulticastLock = wm.createMulticastLock("sk.dorvedor.slideshow");
            }
            if (!wifiMulticastLock.isHeld()) {
                wifiMulticastLock.acquire();
            }
        }
    }

    /**
     * Helper function for creating directories using mkdirs.
     *
     * @param path Directory path
     */
    private static void mkdirs(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            // A failed mkdirs is only logged, so setFilePaths continues and later file operations
            // in that directory may fail.
            if (!directory.mkdirs()) {
                LOG.error("Can't create directory '{}'", path);
            }
        }
    }

    /**
     * Add uncaught exception handler.
     */
    public static void setExceptionHandler() {
        // Replaces the default handler for every thread in the process that has no handler of its
        // own.
        Thread.setDefaultUncaughtExceptionHandler(new LogExceptionHandler());
    }

    /**
     * Initialize paths and make sure the directories exist.
     */
    public static void setFilePaths() throws IOException {
        // Below Android P the heic and heif extensions are removed from both extension sets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            FileConstants.IMAGE_EXTENSIONS.remove("heic");
            FileConstants.IMAGE_EXTENSIONS.remove("heif");
            FileConstants.ALL_EXTENSIONS.remove("heic");
            FileConstants.ALL_EXTENSIONS.remove("heif");
        }

        // Both base paths end in a slash and are set before setFileConstants and
        // resolveContentPath run.
        FileConstants.MAIN_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/slideshow/";
        FileConstants.INTERNAL_PATH = ContextHolder.CONTEXT.getDir("data", android.content.Context.MODE_PRIVATE)
                .getAbsolutePath() + "/";

        FileConstants.setFileConstants();

        FileConstants.CONTENT_PATH = resolveContentPath();

        // Directories are created only after every path has been resolved; a failure is just
        // logged.
        mkdirs(FileConstants.TEMP_PATH);
        mkdirs(FileConstants.CONTENT_PATH);
        mkdirs(FileConstants.IMAGES_PATH);
        mkdirs(FileConstants.FONT_PATH);
    }

    /**
     * Get cache directory of the app.
     *
     * @return Cache directory
     */
    @Override
    protected File getCacheDir() {
        return ContextHolder.CONTEXT.getCacheDir();
    }

    /**
     * Main function for setting up timers.
     *
     * @see FileGrabber
     */
    @Override
    public void setTimers() {
        Integer grabberRate = UserSettings.GRABBER_REFRESH_RATE.getInteger();
        if (grabberRate != null) {
            // The rate is stored in seconds; for example 60 gives a first run after 3 s and then
            // every 60000 ms. If no rate is set, the grabber is not scheduled at all.
            SlideshowActivity.NETWORK_TIMER.schedule(new FileGrabber(), 3000L, grabberRate * 1000);
        }

        // First check after one minute, then at the configured rate converted from seconds to
        // milliseconds.
        SlideshowActivity.NETWORK_TIMER.schedule(new FileDataChecker(), 60000L, UserSettings.FILE_DATA_CHECKER_RATE.getInteger()
                * 1000L);

        //One day
        SlideshowActivity.UNIVERSAL_TIMER.schedule(new RotateScreenLayoutTimerTask(), 86400000L, 86400000L);

        //Five hours
        SlideshowActivity.UNIVERSAL_TIMER.schedule(new ItemCounter(), 18000000L, 18000000L);

        //Ten hours
        SlideshowActivity.UNIVERSAL_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                WeatherReader.clearCache();
            }
        }, 36000000L, 36000000L);

        //This app may need to hide the bottom menu
        if (new File("/system/app/SystemUI.apk").exists()) {
            // A one-shot task, scheduled only when SystemUI.apk exists at that path, runs 10 s
            // after startup.
            SlideshowActivity.UNIVERSAL_TIMER.schedule(new TimerTask() {
                @Override
                public void run() {
                    hideBottomMenu();
                }
            }, 10000L);
        }

        SlideshowActivity.UNIVERSAL_TIMER.schedule(new TimerTask() {
            private void hideNavigationNow() {
                ContextHolder.ACTIVITY.hideAndroidNavigation();
            }

            private void hideNavigation() {
                // Timer tasks run on the timer thread, so the navigation change is posted to the
                // activity's UI thread.
                ContextHolder.ACTIVITY.runOnUiThread(() -> hideNavigationNow());
            }

            @Override
            public void run() {
                hideNavigation();
            }
        }, 120000, 120000);

        // Re-resolves the screen layout every 10 s.
        SlideshowActivity.UNIVERSAL_TIMER.schedule(new ReloadLayoutTimerTask(), 10000, 10000);

        SlideshowActivity.UNIVERSAL_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                // The instance is read on each run because it may be null at one time and set
                // later; a null skips that run.
                MountListener mountListener = MountListener.INSTANCE;
                if (mountListener != null) {
                    mountListener.checkStorageList();
                }
            }
        }, 10000, 8000);

        // The task is scheduled only if one flag is on at startup, but each run re-reads both
        // flags, so turning one off later stops that report.
        if (UserSettings.MQTT_REPORT_DATA.getBoolean() || UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
            //Send MQTT data
            SlideshowActivity.NETWORK_TIMER.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (UserSettings.MQTT_REPORT_DATA.getBoolean()) {
                        MqttService.sendDeviceInfo();
                    }
                    if (UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
                        ItemCounter.sendStatistics();
                    }
                }
            }, 25000, 120000);
        }

        //Check devices on the communication server
        if (UserSettings.COMMUNICATION_SERVER_CODE.getString() != null) {
            // Scheduled whenever a code is stored at startup, even an empty one.
            SlideshowActivity.NETWORK_TIMER.schedule(new TimerTask() {
                @Override
                public void run() {
                    CommunicationService.checkDevices();
                }
            }, 28000, 58000);
        }

        //Send report
        SlideshowActivity.NETWORK_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                // First report after 5 minutes, then every 82800000 ms, which is 23 hours.
                SendInfoUtils.sendInfo();
            }
        }, 300000, 82800000);

        // The watchdog is wanted when a ping address is set or the default gateway should be
        // pinged; WatchdogPingService.init decides the actual address.
        if ((UserSettings.WATCHDOG_PING_ADDRESS.getString() != null
                && !UserSettings.WATCHDOG_PING_ADDRESS.getString().isEmpty())
                || UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.getBoolean()) {
            Integer pingDelay = UserSettings.WATCHDOG_PING_DELAY.getInteger();
            String address = WatchdogPingService.init();
            // An address of null or empty leaves the watchdog off for this run of the app.
            if (address != null && !address.isEmpty()) {
                LOG.debug("Setting up ping watchdog to '{}', ping every {} s", address, pingDelay);
                // The first ping waits 30 s longer than the interval; with a delay of 60, the
                // first ping is at 90 s and later pings every 60 s.
                SlideshowActivity.NETWORK_TIMER.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        WatchdogPingService.run();
                    }
                }, (pingDelay + 30) * 1000, pingDelay * 1000);
            } else {
                LOG.debug("Ping watchdog won't be active, there is no IP address to ping");
            }
        }
    }

    /**
     * Counts uncaught exceptions from the moment the handler is installed, using that moment as
     * the start time for the restart rule.
     */
    private static class LogExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final long startupMillis;
        private int counter;

        private LogExceptionHandler() {
            counter = 0;
            startupMillis = System.currentTimeMillis();
        }

        /**
         * Restarts the process only on the first uncaught exception, only if more than 54000000 ms
         * (15 hours) have passed and root is available. For example, a first exception at 16 hours
         * on a rooted device restarts; a first exception at 2 hours does not, and because the
         * counter is then past 1, no later exception can restart.
         */
        private void checkReload() {
            //Reload after 15 hours from startup
            if (counter == 1
                    && System.currentTimeMillis() - startupMillis > 54000000L
                    && Shell.isRootEnabled()) {
                LOG.info("Reloading application after uncaught exception");
                ProcessPhoenix.triggerRebirth(ContextHolder.CONTEXT);
            }
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            counter++;
            // An InternalError is logged as a warning with only its message; every other throwable
            // is logged as an error with its stack trace.
            if (e instanceof InternalError) {
                //Internal errors are logged as a warning without stack trace
                LOG.warn("Exception in thread '{}': '{}'", t.getName(), e.toString());
            } else {
                LOG.error("UNCAUGHT EXCEPTION in thread '{}'", t.getName(), e);
            }

            // Called after logging, so the exception is recorded before any restart.
            checkReload();
        }
    }

    /**
     * Resolves the current screen layout each time the timer fires, either directly or through the
     * main item thread.
     */
    private static class ReloadLayoutTimerTask extends TimerTask {

        private static void resolveLayoutOnMainThread() {
            CurrentScreenLayoutResolver.resolveCurrentLayout(true);
        }

        /**
         * Instead of resolving on the timer thread, the work is queued with the main item thread's
         * addToRunEventually.
         */
        private static void resolveLayoutWaitForChange() {
            PlatformDependentFactory.getMainItemThread().addToRunEventually(() -> resolveLayoutOnMainThread());
        }

        @Override
        public void run() {
            // The setting is read on every run, so a change takes effect at the next 10 s tick.
            if (UserSettings.SCREEN_LAYOUT_REFRESH_WAIT.getBoolean()) {
                resolveLayoutWaitForChange();
            } else {
                CurrentScreenLayoutResolver.resolveCurrentLayout(true);
            }
        }
    }
}
