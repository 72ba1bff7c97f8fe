/*
 * Runs the slideshow as a full-screen activity and ties its lifecycle to the app's background
 * services. onStart creates the two shared timers, applies the screen rotation, hides system bars,
 * builds the views and GUI, and starts the audio thread, MQTT, serial, hardware, face detection,
 * trigger and screen saver services. onStop stops most of them and cancels the timers. A left
 * drawer shows device information and a menu, and a right drawer is a playback control panel; both
 * can be guarded by a password before they stay open. The static click handlers ignore their view
 * and forward to the main item thread or to ScreenControlHelper dialogs.
 */
package sk.dorvedor.slideshow;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.enums.ScreenOrientation;
import sk.dorvedor.slideshow.face.FaceDetectionService;
import sk.dorvedor.slideshow.gui.AudioItemThread;
import sk.dorvedor.slideshow.gui.ClearingWebView;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.GuiCreator;
import sk.dorvedor.slideshow.gui.PercentageLayout;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.network.NetworkInfoResolver;
import sk.dorvedor.slideshow.network.WiFiHelper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.serial.SerialServiceHolder;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.userinput.DrawerItemClickListener;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.utils.DeviceOwnerUtils;
import sk.dorvedor.slideshow.utils.FileCopyUtils;
import sk.dorvedor.slideshow.utils.ScreenshotUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.TouchListener;

/**
 * Registers itself in ContextHolder during onCreate, so other code reaches the GUI creator, layout
 * and helpers through the getters below. Most of those fields are only valid between onStart and
 * onStop.
 */
public class SlideshowActivity extends Activity {
    private static final Logger LOG = LoggerFactory.getLogger(SlideshowActivity.class);

    //timery sa pouzivaju na viacerych miestach v aplikacii
    public static Timer UNIVERSAL_TIMER;
    /**
     * Both timers are recreated in every onStart and cancelled in onStop, so code that holds an
     * older reference after a restart keeps a cancelled Timer.
     */
    public static Timer NETWORK_TIMER;

    /**
     * Built during field initialisation with this activity as its owner, before onCreate runs;
     * checkPasswordIfNecessary delegates to it.
     */
    private final ScreenPasswordHelper screenPasswordHelper = new ScreenPasswordHelper(this);
    /**
     * One instance serves as the layout's long-click listener and is also handed out through
     * getTouchListener.
     */
    private final TouchListener touchListener = new TouchListener();
    private PercentageLayout layout;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private TextView drawerDevice;
    private TextView drawerIp;
    /**
     * Starts at 0; rotateScreenLayout keeps it in the range 1 to 2 after the first call.
     */
    private int screenLayoutRotation;
    /**
     * Set when the activity object is built and reset in each onStart, so the uptime counts from
     * the most recent start.
     */
    private long appStartedNanoTime = System.nanoTime();
    private AppWidgetHost appWidgetHost;
    private AudioItemThread audioItemThread;
    /**
     * Non-null only between onResume and onPause, which is how onPause knows whether a receiver is
     * registered.
     */
    private HdmiAudioListener hdmiAudioListener;
    /**
     * Created in initializeViews (called from onStart); onStop, the fullscreen methods and
     * rotateScreenLayout dereference it.
     */
    private GuiCreator guiCreator;

    /**
     * Called once per onStart, after the content view from onCreate exists, so every findViewById
     * here resolves against R.layout.main.
     */
    private void initializeViews() {
        layout = findViewById(R.id.layout);
        layout.setOnLongClickListener(touchListener);
        //Drawer vpravo
        initializeRightDrawer();
        //Drawer vlavo
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerDevice = findViewById(R.id.drawer_device);
        drawerIp = findViewById(R.id.drawer_ip);
        drawerList = findViewById(R.id.drawer_list);
        // The same object supplies the menu labels and handles their clicks, so list positions
        // line up with the items it reports.
        final DrawerItemClickListener drawerItemClickListener = new DrawerItemClickListener();
        drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.list_item, drawerItemClickListener.getMenuItems()));
        drawerList.setOnItemClickListener(drawerItemClickListener);
        // Lets focus move into row children, which matters for key navigation once the drawer
        // opens.
        drawerList.setItemsCanFocus(true);

        final TextView version = findViewById(R.id.drawer_version);
        final StringBuilder versionBuilder = new StringBuilder();
        // Localized label prefix before the version is appended.
        versionBuilder.append(Localization.getString("version")).append(": ");
        version.setText(versionBuilder.append(BuildInfo.VERSION).toString());

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                final int gravity = drawerView.getId() == R.id.left_drawer ? GravityCompat.START : GravityCompat.END;
                // The password check runs each time either drawer opens. On success it passes a
                // callback that reopens the drawer, and a false return closes it at once.
                if (checkPasswordIfNecessary(() -> drawerLayout.openDrawer(gravity))) {
                    //Nastavi texty v riadkoch do drawera
                    if (gravity == GravityCompat.START) {
                        setLeftDrawerTexts();
                        //Chcem aby focus bol na polozke, t.j. listview mal focus
                        drawerList.requestFocus();
                    }
                    // Starts the right drawer's refresh loop and puts focus on the play button for
                    // key-driven control.
                    if (gravity == GravityCompat.END) {
                        setRightDrawerTexts();
                        findViewById(R.id.control_play).requestFocus();
                    }
                } else {
                    //Nespravna alebo ziadna heslo zadane, zatvori drawer
                    drawerLayout.closeDrawer(gravity);
                }
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                // Vrati view nazad na fullscreen
                hideAndroidNavigation();
            }

            @Override
            public void onDrawerStateChanged(final int newState) {
            }

        });
        // Fills the left drawer once at startup; onDrawerOpened refreshes it each time that drawer
        // is opened.
        setLeftDrawerTexts();

        ClearingWebView.requestClearCache();
        // The GUI is built only after all drawer wiring is in place; later calls to getGuiCreator
        // and to the fullscreen or rotation methods depend on this instance.
        guiCreator = new GuiCreator(layout);
        guiCreator.createGui();
    }

    /**
     * The IP line is only written when web services are enabled; otherwise it keeps whatever text
     * the layout gave it. A null address shows the localized "not connected" text.
     */
    private void setLeftDrawerTexts() {
        if (UserSettings.WEB_SERVICES_ENABLED.getBoolean()) {
            final String ipAddr = NetworkInfoResolver.getInfo().getIpAddress();
            drawerIp.setText(new StringBuilder("IP: ")
                    .append(ipAddr == null ? Localization.getString("not_connected") : ipAddr)
                    .toString());
        }
        final StringBuilder deviceBuilder = new StringBuilder();
        deviceBuilder.append(Localization.getString("device")).append(": ");
        drawerDevice.setText(deviceBuilder.append(UserSettings.DEVICE_NAME.getString()).toString());
    }

    /**
     * Reschedules itself every 500 ms through refreshRightDrawerTexts while the end drawer is
     * open. The first call after the drawer closes fails the isDrawerOpen check, posts nothing,
     * and so ends the loop.
     */
    private void setRightDrawerTexts() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            final ScreenLayoutWrapper screenLayout = CurrentScreenLayoutResolver.getCurrentLayoutDirect();
            // Reads the playback state from the main playlist panel through the ContextHolder
            // activity, not this instance's field.
            final DisplayItemThread displayItemThread = ContextHolder.ACTIVITY.getGuiCreator().getMainPlaylistPanel().getItemThread();
            final PlaylistWrapper playlist = displayItemThread.getCurrentPlaylistResolver().getCurrentPlaylist();
            String mediaTitle = displayItemThread.getLastFileName();
            // With a file name, the title becomes the name, a space and the thread's formatted
            // position. Without one, the media row is set to an empty string.
            if (mediaTitle != null) {
                mediaTitle = new StringBuilder(mediaTitle).append(" ")
                        .append(displayItemThread.getFormattedPosition())
                        .toString();
            }
            ((TextView) findViewById(R.id.control_layout_current)).setText(screenLayout == null ? "" : screenLayout.getName());
            ((TextView) findViewById(R.id.control_playlist_current)).setText(playlist == null ? "" : playlist.getName());
            ((TextView) findViewById(R.id.control_media_current)).setText(mediaTitle == null ? "" : mediaTitle);
            ((SeekBar) findViewById(R.id.control_volume_state)).setProgress(VolumeManager.getCurrentVolume());

            // obnovuje texty opakovane, kym je drawer otvoreny
            new Handler(Looper.getMainLooper()).postDelayed(() -> refreshRightDrawerTexts(this), 500);
        }
    }

    /**
     * Removes the HDMI receiver that onResume registered. Clearing the field afterwards stops a
     * second pause from unregistering it again.
     */
    @Override
    protected void onPause() {
        LOG.debug("Pausing activity");
        super.onPause();

        if (hdmiAudioListener != null) {
            // Odregistruj HdmiListener pre zvukove udalosti
            try {
                unregisterReceiver(hdmiAudioListener);
            } catch (IllegalArgumentException e) {
                LOG.warn("Error while unregistering receiver: " + e.toString());
            }
            hdmiAudioListener = null;
        }
    }

    public static void onInterruptClick(final View view) {
        interruptMainItemThread(view);
    }

    /**
     * Runs from onCreate, so lock task mode is requested once per activity creation when the
     * setting is on. Any failure is logged and startup continues.
     */
    private void checkStartLockTaskMode() {
        if (UserSettings.LOCK_TASK_MODE_AFTER_START.getBoolean()) {
            // pri starte aplikacie zapne lock task mode
            try {
                DeviceOwnerUtils.startLockTask();
            } catch (final Exception e) {
                LOG.warn("Can't start lock task mode: {}", e.toString());
            }
        }
    }

    public static void onResumeClick(final View view) {
        resumeMainItemThread(view);
    }

    /**
     * Static entry point used by the delayed Handler post in setRightDrawerTexts.
     */
    public static void refreshRightDrawerTexts(final SlideshowActivity activity) {
        activity.setRightDrawerTexts();
    }

    public static void onChangePlaylistClick(final View view) {
        showChangePlaylistDialog(view);
    }

    public static void onInterruptAndBackwardClick(final View view) {
        interruptAndBackwardMainItemThread(view);
    }

    public static void onPauseClick(final View view) {
        pauseMainItemThread(view);
    }

    /**
     * Sets localized labels and click handlers on the control panel. The seek bar's maximum comes
     * from VolumeManager, so its progress is on the same scale as the volume values passed back in
     * changeVolume.
     */
    private void initializeRightDrawer() {
        ((TextView) findViewById(R.id.control_media_title)).setText(Localization.getString("current_media") + ":");
        ((TextView) findViewById(R.id.control_layout_title)).setText(Localization.getString("active_screen_layout") + ":");
        ((Button) findViewById(R.id.control_layout_change)).setText(Localization.getString("change_screen_layout"));
        ((TextView) findViewById(R.id.control_playlist_title)).setText(Localization.getString("active_playlist") + ":");
        ((Button) findViewById(R.id.control_playlist_change)).setText(Localization.getString("change_playlist"));
        ((Button) findViewById(R.id.control_duration_change)).setText(Localization.getString("change_content_duration"));
        ((TextView) findViewById(R.id.control_volume_title)).setText(Localization.getString("volume") + ":");
        ((SeekBar) findViewById(R.id.control_volume_state)).setMax(VolumeManager.getMaxVolume());

        findViewById(R.id.control_pause).setOnClickListener(SlideshowActivity::onPauseClick);
        findViewById(R.id.control_play).setOnClickListener(SlideshowActivity::onResumeClick);
        findViewById(R.id.control_next).setOnClickListener(SlideshowActivity::onInterruptClick);
        findViewById(R.id.control_previous).setOnClickListener(SlideshowActivity::onInterruptAndBackwardClick);
        findViewById(R.id.control_layout_change).setOnClickListener(SlideshowActivity::onChangeLayoutClick);
        findViewById(R.id.control_playlist_change).setOnClickListener(SlideshowActivity::onChangePlaylistClick);
        findViewById(R.id.control_duration_change).setOnClickListener(SlideshowActivity::onChangeDurationClick);
        // On touch down the parent is asked not to intercept, so a horizontal drag on the volume
        // bar moves the bar instead of the drawer. On touch up interception is allowed again.
        findViewById(R.id.control_volume_state).setOnTouchListener((v, event) -> {
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // The event is forwarded by hand, and returning true consumes it, so the SeekBar still
            // gets every touch event.
            v.onTouchEvent(event);

            return true;
        });

        ((SeekBar) findViewById(R.id.control_volume_state)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setRightDrawerTexts calls setProgress every 500 ms. This check keeps those
                // programmatic updates from being sent back to VolumeManager.
                if (fromUser) {
                    VolumeManager.changeVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // not implemented
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // not implemented
            }
        });
    }

    public static void onChangeDurationClick(final View view) {
        showChangeDurationDialog(view);
    }

    public static void onChangeLayoutClick(final View view) {
        showChangeLayoutDialog(view);
    }

    /**
     * Registered on the decor view by hideAndroidNavigation; returning CONSUMED stops insets from
     * reaching child views, so the content is not padded for system bars.
     */
    public static WindowInsetsCompat consumeWindowInsets(final View view, final WindowInsetsCompat insets) {
        return consumeAllInsets(view, insets);
    }

    private static WindowInsetsCompat consumeAllInsets(final View view, final WindowInsetsCompat insets) {
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * The view argument of this and the following helpers is unused; each acts on the main item
     * thread that PlatformDependentFactory returns.
     */
    private static void pauseMainItemThread(final View view) {
        PlatformDependentFactory.getMainItemThread().pause();
    }

    private static void resumeMainItemThread(final View view) {
        PlatformDependentFactory.getMainItemThread().resume();
    }

    private static void interruptMainItemThread(final View view) {
        PlatformDependentFactory.getMainItemThread().interrupt();
    }

    private static void interruptAndBackwardMainItemThread(final View view) {
        PlatformDependentFactory.getMainItemThread().interruptAndBackward();
    }

    private static void showChangeLayoutDialog(final View view) {
        ScreenControlHelper.showChangeLayout();
    }

    private static void showChangePlaylistDialog(final View view) {
        ScreenControlHelper.showChangePlaylist();
    }

    private static void showChangeDurationDialog(final View view) {
        ScreenControlHelper.showChangeDuration();
    }

    /**
     * Nastavi screen rotaciu pre aktivitu.
     */
    private void setScreenRotation() {
        // LANDSCAPE and PORTRAIT only set the activity's requested orientation. The ROTATE_ values
        // instead change system settings through a shell command.
        final ScreenOrientation orientation = UserSettings.SCREEN_ORIENTATION.getEnum(ScreenOrientation.class);
        switch (orientation) {
            case LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;//0
            case PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;//1
            case ROTATE_0:
            case ROTATE_1:
            case ROTATE_2:
            case ROTATE_3:
                // vypne automaticku rotaciu a nastavi systemovu rotaciu obrazovky
                try {
                    // Two content insert commands, joined by a semicolon, run in one shell. The
                    // first turns off accelerometer rotation and the second writes user_rotation
                    // as the ordinal distance from ROTATE_0; for example, an entry declared two
                    // places after ROTATE_0 writes 2.
                    int result = Shell.process("content insert --uri content://settings/system " +
                            "--bind name:s:accelerometer_rotation --bind value:i:0;" +
                            "content insert --uri content://settings/system " +
                            "--bind name:s:user_rotation --bind value:i:" +
                            (orientation.ordinal() - ScreenOrientation.ROTATE_0.ordinal()));
                    // A non-zero exit status from the shell is only logged, and the activity keeps
                    // its current orientation request.
                    if (result != 0) {
                        LOG.error("Can't set screen orientation, result={}", result);
                    }
                } catch (IOException e) {
                    LOG.error("Can't set screen orientation", e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers up the stack can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skontroluje heslo ak je v nastaveni. Ak je zadefinovane a zle zadane vrati false
     *
     * @param onSuccessCode Kod, ktory sa zavola ak je zadane spravne heslo
     * @return Ak je spravne zadane heslo vrati true, inak false
     */
    public boolean checkPasswordIfNecessary(final Runnable onSuccessCode) {
        return screenPasswordHelper.checkPasswordIfNecessary(onSuccessCode);
    }

    /**
     * Checks each side separately, so it is harmless when neither drawer is open.
     */
    public void closeDrawers() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    /**
     * Vrati uptime v milisekundach.
     */
    public long getAppUptime() {
        // Divides elapsed nanoseconds by one million, so 2_500_000_000 ns since the last onStart
        // gives 2500 ms. nanoTime is monotonic, so wall-clock changes do not affect the result.
        return (System.nanoTime() - appStartedNanoTime) / 1_000_000;
    }

    /**
     * Draws the slideshow layout into a JPEG (to be called on the UI thread).
     *
     * @return JPEG data
     */
    public byte[] getPrintscreen() {
        // The bitmap matches the layout's current size. Before the layout has been measured the
        // width or height is zero, and createBitmap throws IllegalArgumentException.
        final Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        ScreenshotUtils.drawViewToBitmap(layout, bitmap);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 75 into memory; the bitmap is recycled right after, so its pixel memory
        // is released before the bytes are returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        bitmap.recycle();
        return stream.toByteArray();
    }

    public AppWidgetHost getAppWidgetHost() {
        return appWidgetHost;
    }

    public AudioItemThread getAudioItemThread() {
        return audioItemThread;
    }

    public GuiCreator getGuiCreator() {
        return guiCreator;
    }

    public PercentageLayout getLayout() {
        return layout;
    }

    public ScreenPasswordHelper getScreenPasswordHelper() {
        return screenPasswordHelper;
    }

    public TouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * Schová na obrazovke navigacnu listu. Pri kliknuti userom sa zobrazi, po preteceni casu zasa schova.
     */
    public void hideAndroidNavigation() {
        // Called at start, after a drawer closes and after back or menu closes the drawers, to
        // take back full screen each time.
        final View decorView = getWindow().getDecorView();
        // aby neostavali zobrazene tlacidla
        decorView.setSystemUiVisibility(5894);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | (UserSettings.KEEP_SCREEN_ON.getBoolean() ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0));

        // From API 30, content also extends into display cutouts and the system bars are hidden
        // through the insets controller, alongside the older visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setDecorFitsSystemWindows(false);
            decorView.getWindowInsetsController().hide(WindowInsets.Type.systemBars());
        }
        ViewCompat.setOnApplyWindowInsetsListener(decorView, SlideshowActivity::consumeWindowInsets);
    }

    public boolean isFullscreen() {
        return guiCreator.isFullscreen();
    }

    /**
     * Zavola sa ked sa vrati vysledok z ineho activity.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 11 copies the picked file, but only when the result is OK and a URI came
        // back. Request code 13 passes any result code, including cancellation, to WiFiHelper.
        if (resultCode == Activity.RESULT_OK && requestCode == 11
                && data.getData() != null) {
            FileCopyUtils.copyFile(data);
        } else if (requestCode == 13) {
            WiFiHelper.processConnectionResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen before the rest of setup, since the static helpers initialised below and the
        // drawers reach the activity and context through ContextHolder.
        ContextHolder.ACTIVITY = this;
        ContextHolder.CONTEXT = this;
        if (Localization.getLanguage() == null) {
            LOG.debug("Not initialized, restarting");
            // When localization has no language yet, a process restart is requested, but this call
            // still runs the rest of onCreate.
            ProcessPhoenix.triggerRebirth(this);
        }
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        // Inicializuj listener na klavesnicu
        KeyboardListener.init();

        //Initialize VolumeManager
        VolumeManager.init();

        checkStartLockTaskMode();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // While a drawer is open, back and menu close both drawers and re-hide the system bars.
        // Other keys skip KeyboardListener and go straight to the default handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END)) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                closeDrawers();
                hideAndroidNavigation();
                return true;
            }
        } else {
            if (KeyboardListener.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Key-up events always go to KeyboardListener first, whether or not a drawer is open.
        if (KeyboardListener.onKeyUp(keyCode))
            return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        LOG.debug("Resuming activity");
        super.onResume();

        // Zaregistruj HdmiListener pre zvukove udalosti
        hdmiAudioListener = new HdmiAudioListener();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        registerReceiver(hdmiAudioListener, intentFilter);
    }

    /**
     * Ked sa aplikacia spusti.
     */
    @Override
    protected void onStart() {
        LOG.debug("Starting activity");
        super.onStart();

        // Reset informacii o uptime
        appStartedNanoTime = System.nanoTime();

        // nastav rotaciu obrazovky
        setScreenRotation();

        //vytvor timery
        UNIVERSAL_TIMER = new Timer("UniversalTimer", true);
        NETWORK_TIMER = new Timer("NetworkTimer", true);
        PlatformDependentFactory.getInitializer().setTimers();

        //Schova navigacnu listu
        hideAndroidNavigation();

        //Vytvori layout a panely
        initializeViews();

        audioItemThread = new AudioItemThread();
        audioItemThread.start();

        MountListener.registerMountListener(this);

        MqttService.start();
        SerialServiceHolder.start();
        HardwareDriverService.start();

        LOG.info("Finished startup");

        FaceDetectionService.start();
        TriggerProcessor.init();
        // The screen saver is given the freshly created universal timer, so its tasks are dropped
        // when onStop cancels that timer.
        ScreenSaverService.init(UNIVERSAL_TIMER);

        // Widget hosting is optional. If creating or starting the host throws, the field may stay
        // null, and the error is only logged.
        try {
            appWidgetHost = new AppWidgetHost(this, 1);
            appWidgetHost.startListening();
        } catch (Exception e) {
            LOG.error("Widgets are not supported on this device: " + e);
        }
        // Records the end of startup as user activity.
        UserActivityHolder.markLastActivity();
    }

    @Override
    protected void onStop() {
        LOG.debug("Stopping activity");

        MountListener.unregisterMountListener(this);

        // Playback threads stop first, and statistics are sent before the timers are cancelled and
        // the services are shut down.
        guiCreator.stop();
        audioItemThread.stop();

        if (UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
            ItemCounter.sendStatistics();
        }

        // Zastav timery
        UNIVERSAL_TIMER.cancel();
        NETWORK_TIMER.cancel();

        MqttService.stop();
        SerialServiceHolder.stop();
        HardwareDriverService.stop();
        // Stopped here, as it is started in onStart
        FaceDetectionService.stop();

        // Null when the AppWidgetHost constructor failed in onStart; any error from stopListening
        // is ignored.
        if (appWidgetHost != null) {
            try {
                appWidgetHost.stopListening();
            } catch (Exception e) {
                // don't care
            }
        }

        super.onStop();
    }

    /**
     * Prepne rotaciu layoutu.
     */
    public void rotateScreenLayout() {
        // The counter cycles through 1, 2, 1, 2 from its starting 0. The first call gives 1 (odd)
        // and changeLayout(false, true), the second gives 2 and changeLayout(true, false), and the
        // third wraps 3 back to 1.
        screenLayoutRotation++;
        if (screenLayoutRotation == 3) {
            screenLayoutRotation = 1;
        }
        if (screenLayoutRotation % 2 == 0) {
            guiCreator.changeLayout(true, false);
        } else {
            guiCreator.changeLayout(false, true);
        }
    }

    public void setFullscreen(final boolean fullscreen) {
        LOG.debug("Setting fullscreen to {}", fullscreen);
        guiCreator.setFullscreen(fullscreen);
    }

    /**
     * Opening through this method still fires onDrawerOpened, so the password check applies to it
     * as well.
     */
    public void toggleLeftDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void toggleRightDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }
}
