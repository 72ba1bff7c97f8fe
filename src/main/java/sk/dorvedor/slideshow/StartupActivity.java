/*
 * Boots the app: the activity shows a fullscreen loading screen, obtains storage access, then runs
 * the heavy initialization on a background thread and finally launches the slideshow activity.
 * Below Android 11 storage access comes from the runtime permission prompt, and from Android 11 on
 * from the all-files-access settings screen; either path resumes through continueStartup once
 * access is granted. On first start the settings activity opens instead, and its return starts the
 * servers and the slideshow. The slideshow's return finishes this activity, and request codes 5,
 * 6, 20 and 21 tie each result callback to the step that launched it.
 */
package sk.dorvedor.slideshow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.sql.SQLException;

import org.conscrypt.OpenSSLProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.IPv8;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.enums.VideoPlayerType;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.SettingsActivity;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.SleepUtils;

import text.TextHelpers;

public class StartupActivity extends Activity implements Runnable, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final Logger LOG = LoggerFactory.getLogger(StartupActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("slideshow", "Starting StartupActivity");

        // Set fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The content view is set only after the window feature and flags, because Android rejects
        // requestWindowFeature once content has been added.
        setContentView(R.layout.startup);
        // Published before the startup thread starts, so code run from it, such as
        // VolumeManager.init, can reach a Context.
        ContextHolder.CONTEXT = this;

        // Show running version on loading screen
        TextView versionText = findViewById(R.id.versionText);
        StringBuilder builder = TextHelpers.newBuilderFromString("Version: ");
        versionText.setText(builder.append(BuildInfo.VERSION).toString());
        // Without storage access startup stops here; onRequestPermissionsResult or
        // onActivityResult calls continueStartup once access is granted.
        if (verifyStoragePermissions()) {
            continueStartup();
        }
    }

    private void continueStartup() {
        // run polls storage with sleeps and starts servers, so it goes on its own thread instead
        // of the UI thread.
        Thread starterThread = new Thread(this, "StartupThread");
        starterThread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 5 is the settings activity opened on first start; when it returns, the servers
        // and the slideshow are started on a fresh thread, as in run.
        if (requestCode == 5) {
            Thread startupThread;
            // When MAIN_PATH is still null, the whole run sequence is repeated instead of only its
            // final steps.
            if (FileConstants.MAIN_PATH != null) {
                // Continue setup
                startupThread = new Thread(() -> {
                    beforeSlideshowActivityStart();
                    startActivityForResult(new Intent(this, SlideshowActivity.class), 6);
                }, "StartupThread");
            } else {
                LOG.warn("onActivityResult() called without MAIN_PATH set");
                startupThread = new Thread(this, "StartupThread");
            }
            startupThread.start();
        } else if (requestCode == 6) {
            // SlideshowActivity finished, close this activity
            finish();
            // Failing to send the task to the back is only logged, since finish has already been
            // requested.
            try {
                moveTaskToBack(true);
            } catch (Exception e) {
                LOG.error("Can't move StartupActivity to back", e);
            }
        } else if (requestCode == 21) {
            // Android 11
            if (Build.VERSION.SDK_INT >= 30) {
                // The result code is not used; the all-files-access state is read directly, and a
                // refusal leaves startup stopped after the toast.
                if (Environment.isExternalStorageManager()) {
                    continueStartup();
                } else {
                    Toast.makeText(StartupActivity.this, Localization.getString("storage_permissions_required"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (requestCode == 20) {
            // An empty result array counts as a denial, and a denial shows a toast without
            // continuing startup.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continueStartup();
            } else {
                Toast.makeText(StartupActivity.this, Localization.getString("storage_permissions_required"), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void run() {
        Log.i("slideshow", "Starting startup thread");
        try {
            // Wait for external storage to be mounted
            int attempts = 0;
            // Up to 50 checks 600 ms apart, roughly 30 seconds in all; after that startup proceeds
            // even if storage is still not mounted.
            while (attempts < 50 && (!Environment.getExternalStorageDirectory().isDirectory()
                    || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                SleepUtils.sleep(600L);
                attempts++;
            }

            LOG.info("******* Starting Slideshow (version {}) *******", BuildInfo.VERSION);
            InitializerImpl.setFilePaths();

            // Set localization
            setLocalization();

            // Show loading text
            runOnUiThread(() -> {
                // View changes must go through the UI thread because run executes on the startup
                // thread.
                TextView loadingText = findViewById(R.id.loadingText);
                loadingText.setText(Localization.getString("loading") + "...");
            });

            // Enable multidex
            MultiDex.install(this);

            // Set exception handler
            InitializerImpl.setExceptionHandler();

            // Position 1 makes the Conscrypt provider the first choice over all providers already
            // installed.
            Security.insertProviderAt(new OpenSSLProvider(), 1);

            // Setup user agent
            BuildInfo.setupUserAgent();

            // Initialize implementation of platform specific methods
            PlatformDependentFactoryImpl.init();
            PlatformDependentFactory.getInitializer().initCommons();

            // Check update
            InitializerImpl.checkUpdate();

            // Clear old NanoHTTPD temp files
            clearTempFiles();

            // Init LazySodium
            IPv8.LAZY_SODIUM_INSTANCE = new LazySodiumAndroid(new SodiumAndroid());

            // Try to hide bottom menu
            if (new File("/system/app/SystemUI.apk").exists()) {
                InitializerImpl.hideBottomMenu();
            }

            // First start
            if (SystemSettings.getBuildNumber() == null) {
                // A missing build number marks the first start, because
                // beforeSlideshowActivityStart stores it before every slideshow launch.
                LOG.info("First start");
                // Defaults written once: the device model as device name and the texture-view
                // ExoPlayer as video player, saved before settings open.
                UserSettings.DEVICE_NAME.setValue(android.os.Build.MODEL);
                UserSettings.VIDEO_PLAYER_TYPE.setValue(VideoPlayerType.EXOPLAYER_TEXTURE_VIEW);
                UserSettings.save();

                // Set up automatic provisioning
                if (BuildInfo.PROVISIONING_SERVER_URL != null) {
                    setupAutomaticProvisioning();
                }

                // Set wallpaper
                setWallpaper();

                // Open settings
                SettingsActivity.setFirstStart(true);
                Intent settings = new Intent(this, SettingsActivity.class);
                // Request 5 sends control to onActivityResult, which starts the servers and the
                // slideshow when settings close.
                startActivityForResult(settings, 5);
            } else {
                // Migrate settings
                migrateSettings();

                // Continue with setup
                beforeSlideshowActivityStart();

                // Start slideshow
                Intent slideshow = new Intent(this, SlideshowActivity.class);
                // Request 6 lets onActivityResult finish this activity once the slideshow activity
                // returns.
                startActivityForResult(slideshow, 6);
            }

        } catch (Throwable e) {
            // Any Throwable, Errors included, ends startup with a log entry and a toast showing
            // the exception; nothing retries.
            LOG.error("Can't initialize", e);
            runOnUiThread(() -> Toast.makeText(StartupActivity.this, "Can't initialize app: " + e, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * When VIDEO_PLAYER_TYPE does not resolve to a constant, it is derived from the older
     * ENHANCED_VIDEO_PLAYER flag and saved: true gives the texture-view ExoPlayer and false the
     * default Android player. Later starts then skip this step.
     */
    private void migrateSettings() throws IOException {
        UserSettings videoPlayerSetting = UserSettings.VIDEO_PLAYER_TYPE;
        if (videoPlayerSetting.getEnum(VideoPlayerType.class) == null) {
            boolean enhancedVideoPlayerEnabled = UserSettings.ENHANCED_VIDEO_PLAYER.getBoolean();
            videoPlayerSetting.setValue(enhancedVideoPlayerEnabled ? VideoPlayerType.EXOPLAYER_TEXTURE_VIEW : VideoPlayerType.DEFAULT_ANDROID);
            UserSettings.save();
        }
    }

    private void setWallpaper() {
    }

    /**
     * Stores one grabber entry that downloads provisioning.zip from the provisioning URL without
     * clearing its folder; a database error is only logged.
     */
    private void setupAutomaticProvisioning() {
        GrabberData autoProvisioning = new GrabberData();
        autoProvisioning.setClearFolder(false);
        autoProvisioning.setFileName("provisioning.zip");
        autoProvisioning.setUrl(FileGrabber.getProvisioningUrl());
        try {
            GrabberDao.getInstance().create(autoProvisioning);
        } catch (SQLException ex) {
            LOG.error("Can't create automatic provisioning entry", ex);
        }
    }

    /**
     * Applies the language from user settings; an IOException is logged and startup carries on.
     */
    private void setLocalization() {
        try {
            Localization.setLanguage(UserSettings.LANGUAGE.getEnum(Language.class));
        } catch (IOException e) {
            LOG.error("Can't set localization", e);
        }
    }

    /**
     * Applies the language from Language.resolveDefaultLanguage, for dialogs shown before run has
     * applied the saved one.
     */
    private void setTemporaryLanguage() {
        try {
            Localization.setLanguage(Language.resolveDefaultLanguage());
        } catch (IOException e) {
            LOG.error("Can't set language", e);
        }
    }

    /**
     * Called on both paths before the slideshow launches. It stores the current build number and
     * starts the HTTP server with the web-services flag, and only when that flag is set does it
     * lock Wi-Fi and start the FTP and other services.
     */
    private void beforeSlideshowActivityStart() {
        SystemSettings.setBuildNumber(BuildInfo.BUILD);

        // Are web services enabled?
        boolean webServicesEnabled = UserSettings.WEB_SERVICES_ENABLED.getBoolean();

        // Start web server
        startWebServer(webServicesEnabled);
        if (webServicesEnabled) {
            // Lock wifi
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            InitializerImpl.lockWifi(wifiManager);

            // Start FTP server and other services
            WebService.start();
        }
    }

    /**
     * Failures are logged so the Wi-Fi lock and the remaining services still start.
     */
    private void startWebServer(boolean startHttps) {
        try {
            HttpServer.startServer(startHttps);
        } catch (Exception e) {
            LOG.error("Can't start web server", e);
        }
    }

    /**
     * Permission code
     */
    private boolean verifyStoragePermissions() {
        // Below Android 11 the WRITE_EXTERNAL_STORAGE runtime permission decides, and from Android
        // 11 on all-files access does. When access is missing, an explanation dialog opens the
        // matching request on dismissal and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Check runtime permissions
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            showStoragePermissionsDialog("storage_permissions_request", this::showStoragePermissions);
            return false;
        } else {
            // Check permissions for Android 11
            if (Environment.isExternalStorageManager()) {
                // Permission granted
                return true;
            }
            showStoragePermissionsDialog("storage_permissions_request_11", this::showAndroid11StoragePermissions);
            return false;
        }
    }

    /**
     * Show built in permission box
     */
    private void showStoragePermissions() {
        // Request code 20 routes the answer to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                20
        );
    }

    /**
     * Show direct link to settings to allow access to all files
     */
    private void showAndroid11StoragePermissions() {
        try {
            // First tries this app's own all-files-access page, then the general list; both use
            // request 21, handled in onActivityResult. If both fail, only an information dialog
            // appears and startup stays stopped.
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:sk.dorvedor.slideshow"));
            this.startActivityForResult(intent, 21);
        } catch (Exception ex) {
            LOG.warn("Can't open settings for allowing storage permissions", ex);
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                this.startActivityForResult(intent, 21);
            } catch (Exception fallbackException) {
                LOG.warn("Can't open settings for allowing storage permissions", fallbackException);
                // Just show a dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(Localization.getString("storage_permissions"));
                builder.setMessage(Localization.getString("storage_permissions_cant_open"));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    private void showStoragePermissionsDialog(String messageId, Runnable callback) {
        // Sets a default language first, since this can run before run applies the saved one.
        setTemporaryLanguage();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Localization.getString("storage_permissions"));
        builder.setMessage(Localization.getString("storage_permissions_required") + " " + Localization.getString(messageId));
        // The OK handler is empty because pressing the button already dismisses the dialog.
        builder.setPositiveButton("OK", (dialog, id) -> {
        });
        // The request starts on dismissal, so OK, back and a tap outside all lead to it.
        builder.setOnDismissListener(dialog -> callback.run());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void clearTempFiles() {
        try {
            // Deletes leftover files whose names start with NanoHTTPD- in the JVM temp directory;
            // a failed deletion is ignored and any exception is logged.
            File tempPath = new File(System.getProperty("java.io.tmpdir"));
            File[] listFiles = tempPath.listFiles();
            for (File tempFile : listFiles) {
                if (tempFile.getName().startsWith("NanoHTTPD-")) {
                    tempFile.delete();
                }
            }
        } catch (Exception ex) {
            LOG.warn("Can't clear NanoHTTPD temp files", ex);
        }
    }

}
