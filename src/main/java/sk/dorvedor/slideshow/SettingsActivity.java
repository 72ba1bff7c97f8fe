/*
 * Builds the device settings screen from scratch on every resume. General, formatting and USB
 * preferences are created from UserSettings values, and each change goes through
 * OnSettingsChangeListener. That listener stores the value, saves all settings and, for some keys,
 * restarts web services or asks for the overlay permission. Transition type and length are read
 * from and written to the main panel item of the screen layout active at the current weekday and
 * hour, and they appear only when that item could be loaded. A final untitled category holds the
 * launcher set-or-clear entry, a camera permission request when needed and a return hint, ordered
 * by explicit order values.
 */
package sk.dorvedor.slideshow;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.sql.SQLException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.enums.ScreenOrientation;
import sk.dorvedor.slideshow.enums.UsbMountAction;
import sk.dorvedor.slideshow.gui.ListPreference;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

import static sk.dorvedor.slideshow.settings.UserSettings.DEVICE_NAME;
import static sk.dorvedor.slideshow.settings.UserSettings.ENHANCED_VIDEO_PLAYER;
import static sk.dorvedor.slideshow.settings.UserSettings.HTTP_PORT;
import static sk.dorvedor.slideshow.settings.UserSettings.IMAGE_RESPECT_ORIENTATION;
import static sk.dorvedor.slideshow.settings.UserSettings.IMAGE_SCALE_TYPE;
import static sk.dorvedor.slideshow.settings.UserSettings.LANGUAGE;
import static sk.dorvedor.slideshow.settings.UserSettings.SCREEN_ORIENTATION;
import static sk.dorvedor.slideshow.settings.UserSettings.START_AT_BOOT;
import static sk.dorvedor.slideshow.settings.UserSettings.USB_COPY_FOLDER;
import static sk.dorvedor.slideshow.settings.UserSettings.USB_MOUNT_ACTION;
import static sk.dorvedor.slideshow.settings.UserSettings.USE_EXTERNAL_SDCARD;
import static sk.dorvedor.slideshow.settings.UserSettings.WEB_SERVICES_ENABLED;

/**
 * Activity with settings for current device.
 */
public class SettingsActivity extends PreferenceActivity {

    static final Logger LOG = LoggerFactory.getLogger(SettingsActivity.class);

    /**
     * Both fields are filled in onResume and later used by the transition listeners to save edits.
     * If the database lookup fails they keep what they held before (null on the first resume), and
     * the transition entries are left out.
     */
    private PanelItemDao panelItemDao;
    private PanelItem mainPanelItem;

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // A missing language means localization was never set up in this process, so the whole app
        // process is restarted.
        if (Localization.getLanguage() == null) {
            LOG.debug("Not initialized, restarting");
            ProcessPhoenix.triggerRebirth(this);
        }

        // Calendar numbers Sunday as 1 through Saturday as 7, while layouts are looked up with
        // Monday as 0. Monday 2 becomes 0, Saturday 7 becomes 5, and Sunday is set to 6.
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) {
            day = 6;
        } else {
            day = day - 2;
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Any failure here, including a null layout for the current hour, is caught by the broad
        // handler and shown as a long database error toast; the screen is still built.
        try {
            ScreenLayout screenLayout = ScreenLayoutDao.getInstance().getForDayHour(day, hour);
            panelItemDao = PanelItemDao.getInstance();
            mainPanelItem = panelItemDao.getMainForLayout(screenLayout.getId());
        } catch (Exception e) {
            LOG.error("Can't get data from database", e);
            Toast.makeText(this,
                    Localization.getString("database_error"), Toast.LENGTH_LONG).show();
        }

        // Preference screen
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        // Start at boot
        screen.addPreference(setupCheckbox(
                START_AT_BOOT,
                Localization.getString("start_at_boot"),
                Localization.getString("start_at_boot_help_short")
        ));
        // Device name
        screen.addPreference(setupEditText(
                DEVICE_NAME,
                Localization.getString("device_name"),
                DEVICE_NAME.getString(),
                null
        ));
        // Use external SDCard
        screen.addPreference(setupCheckbox(
                USE_EXTERNAL_SDCARD,
                Localization.getString("use_external_sdcard"),
                Localization.getString("use_external_sdcard_help")
                        .replace("<br>", "")
                        .replace("<i>", "")
                        .replace("</i>", "")
        ));
        // Use web services
        screen.addPreference(setupCheckbox(
                WEB_SERVICES_ENABLED,
                Localization.getString("web_services_enabled"),
                Localization.getString("web_services_enabled_help")
        ));
        // Web services port
        screen.addPreference(setupEditText(
                HTTP_PORT,
                Localization.getString("http_port"),
                HTTP_PORT.getInteger().toString(),
                InputType.TYPE_CLASS_NUMBER,
                new InputFilter.LengthFilter(5)
        ));
        // Language
        screen.addPreference(setupList(
                LANGUAGE,
                Localization.getString("language"),
                Language.values(),
                (SelectItem) LANGUAGE.getEnum()
        ));

        // *** Onscreen formatting ***
        PreferenceCategory category = new PreferenceCategory(this);
        // The port field above allows at most five characters with a numeric input type, and the
        // SD card help text has its markup tags removed before use as a plain summary.
        category.setTitle(Localization.getString("onscreen_formatting"));
        screen.addPreference(category);

        // Screen orientation
        category.addPreference(setupList(
                SCREEN_ORIENTATION,
                Localization.getString("screen_orientation"),
                ScreenOrientation.values(),
                (SelectItem) SCREEN_ORIENTATION.getEnum()
        ));
        // Image scale type
        category.addPreference(setupList(
                IMAGE_SCALE_TYPE,
                Localization.getString("image_scale_type"),
                ScaleType.values(),
                (SelectItem) IMAGE_SCALE_TYPE.getEnum()
        ));
        // Respect device orientation
        screen.addPreference(setupCheckbox(
                IMAGE_RESPECT_ORIENTATION,
                Localization.getString("image_respect_orientation"),
                Localization.getString("image_respect_orientation_help")
        ));
        // Transition settings belong to the main panel item, not UserSettings. They appear only
        // when onResume loaded that item, and their listeners write to the database through
        // panelItemDao.
        if (mainPanelItem != null) {
            // Animation type
            ListPreference<AnimationType> list = new ListPreference<>(this);
            list.setTitle(Localization.getString("transition_type"));
            // The list starts on the panel item's current animation type.
            list.setItems(AnimationType.values(), mainPanelItem.getAnimationType());
            list.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // The new value arrives as a String and is converted back to the enum by name.
                    // A database error returns false, so the change is rejected and an error toast
                    // is shown.
                    mainPanelItem.setAnimationType(AnimationType.valueOf((String) newValue));
                    panelItemDao.update(mainPanelItem);
                } catch (SQLException e) {
                    LOG.error("Can't save data to database", e);
                    Toast.makeText(SettingsActivity.this,
                            Localization.getString("settings_saving_error"), Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            });
            list.setSummary("%s");
            category.addPreference(list);

            // Animation length
            EditTextPreference field = new EditTextPreference(this);
            // A numeric input type and a four-character limit keep the typed length to at most
            // 9999 ms.
            field.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            field.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            field.setTitle(Localization.getString("transition_length") + " (ms)");
            field.setText(Integer.toString(mainPanelItem.getAnimationLength()));
            field.setSummary(Integer.toString(mainPanelItem.getAnimationLength()));
            field.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    String value = (String) newValue;
                    // An empty field is saved as 0 ms. The summary is refreshed only after the
                    // update succeeds, so after a database error it still shows the old length.
                    int length = value.isEmpty() ? 0 : Integer.parseInt(value);
                    mainPanelItem.setAnimationLength(length);
                    panelItemDao.update(mainPanelItem);
                    field.setSummary(Integer.toString(mainPanelItem.getAnimationLength()));
                } catch (SQLException e) {
                    LOG.error("Can't save data to database", e);
                    Toast.makeText(SettingsActivity.this,
                            Localization.getString("settings_saving_error"), Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            });
            category.addPreference(field);
        }
        // Enhanced video player
        category.addPreference(setupCheckbox(
                ENHANCED_VIDEO_PLAYER,
                Localization.getString("enhanced_video_player"),
                Localization.getString("enhanced_video_player_help").substring(0, 140) + "..."
        ));

        // *** USB flash drive ***
        category = new PreferenceCategory(this);
        // The category variable now points to a new group, so the enhanced video player checkbox
        // above stays in the formatting group. That checkbox's summary is the first 140 characters
        // of its help text plus an ellipsis.
        category.setTitle(Localization.getString("usb_flash_drive"));
        screen.addPreference(category);

        // Mount action
        category.addPreference(setupList(
                USB_MOUNT_ACTION,
                Localization.getString("usb_mount_action"),
                UsbMountAction.values(),
                (SelectItem) USB_MOUNT_ACTION.getEnum()
        ));
        // Copy folder name
        category.addPreference(setupEditText(
                USB_COPY_FOLDER,
                Localization.getString("usb_copy_folder"),
                USB_COPY_FOLDER.getString(),
                null
        ));

        // This untitled category collects the launcher, camera and return entries. Their setOrder
        // values of 0, 2 and 10 fix the display order regardless of the order in which they are
        // added.
        PreferenceCategory launcherCategory = new PreferenceCategory(this);
        screen.addPreference(launcherCategory);

        // Camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // This entry is shown only while the camera permission is missing, so once the
            // permission is granted the next resume leaves it out.
            Preference preference = new Preference(this);
            preference.setPersistent(false);
            preference.setTitle(Localization.getString("request_camera_permission"));
            preference.setSummary(Localization.getString("request_camera_permission_help"));
            preference.setOrder(2);
            preference.setOnPreferenceClickListener(
                    new CameraPermissionListener(this));
            launcherCategory.addPreference(preference);
        }

        // Launcher options
        setupLauncher(launcherCategory);

        // Return to the app
        Preference preference = new Preference(this);
        // The entry is not persistent, so it stores no value; its click is handled by
        // ReturnHintListener.
        preference.setPersistent(false);
        preference.setTitle(Localization.getString("press_back_to_return"));
        preference.setOnPreferenceClickListener(new ReturnHintListener(this));
        preference.setOrder(10);
        launcherCategory.addPreference(preference);

        // Set preference screen
        setPreferenceScreen(screen);
    }

    /**
     * Creates checkbox preference.
     *
     * @param property property for which this checkbox is
     * @param title    checkbox title
     * @param summary  checkbox summary
     * @return checkbox preference
     */
    private CheckBoxPreference setupCheckbox(UserSettings property, String title, String summary) {
        // The initial checked state comes from the setting, and changes are saved through a
        // listener bound to the same property.
        CheckBoxPreference checkboxPreference = new CheckBoxPreference(this);
        checkboxPreference.setTitle(title);
        checkboxPreference.setChecked(property.getBoolean());
        checkboxPreference.setSummary(summary);
        checkboxPreference.setOnPreferenceChangeListener(new OnSettingsChangeListener(property));
        return checkboxPreference;
    }

    /**
     * Creates edit text preference.
     *
     * @param property  property for which this edit text is
     * @param title     edit text title
     * @param text      initial text
     * @param inputType type for text view
     * @param filters   filters for text view
     * @return edit text preference
     */
    private EditTextPreference setupEditText(UserSettings property,
                                             String title,
                                             String text,
                                             Integer inputType,
                                             InputFilter... filters) {
        EditTextPreference editTextPreference = new EditTextPreference(this);
        // A null inputType keeps the field's default input type, and an empty filter array leaves
        // its filters unchanged; the device name and USB folder fields use both defaults.
        if (inputType != null) {
            editTextPreference.getEditText().setInputType(inputType);
        }
        if (filters.length > 0) {
            editTextPreference.getEditText().setFilters(filters);
        }
        editTextPreference.setTitle(title);
        editTextPreference.setText(text);
        editTextPreference.setOnPreferenceChangeListener(new OnSettingsChangeListener(property));
        // The summary starts as the initial text, and OnSettingsChangeListener replaces it after
        // each successful save.
        editTextPreference.setSummary(text);
        return editTextPreference;
    }

    /**
     * Sets up option for setting or clearing this application as the default launcher.
     */
    private void setupLauncher(PreferenceGroup category) {
        // Asks the package manager which activity answers a HOME main intent by default. If that
        // activity belongs to this package, the app is the current launcher and the entry offers
        // clearing; otherwise it offers setting it.
        Intent selectorIntent = new Intent(Intent.ACTION_MAIN);
        selectorIntent.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = getPackageManager();
        ResolveInfo selector = pm.resolveActivity(
                selectorIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // The launcher activity is named by its class string. The clear path passes this component
        // to clearLauncher, which disables it.
        ComponentName component = new ComponentName(this, "sk.dorvedor.slideshow.LauncherActivity");
        Preference preference = new Preference(this);
        preference.setPersistent(false);
        Preference.OnPreferenceClickListener listener;
        if (selector != null && selector.activityInfo.packageName.equals(getPackageName())) {
            preference.setTitle(Localization.getString("launcher_clear"));
            // The clear listener also gets the category and this preference, so clearLauncher can
            // replace the entry afterwards.
            listener = new ClearLauncherListener(this, component, category, preference);
        } else {
            preference.setTitle(Localization.getString("launcher_set"));
            preference.setSummary(Localization.getString("launcher_set_help"));
            listener = new SetLauncherListener(this, component);
        }
        preference.setOnPreferenceClickListener(listener);
        preference.setOrder(0);
        category.addPreference(preference);
    }

    /**
     * Clears selected launcher for this application, so this application will not
     * be the default launcher.
     *
     * @param component component of LauncherActivity
     */
    public boolean clearLauncher(ComponentName component, PreferenceGroup category,
                                 Preference launcherPreference, Preference previous) {
        // Clears this package's preferred-activity choices so it is no longer the default home
        // app. It then disables the launcher component with DONT_KILL_APP, so the app process is
        // not killed by the change.
        PackageManager pm = getPackageManager();
        pm.clearPackagePreferredActivities(getPackageName());
        pm.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        Toast.makeText(this, Localization.getString("launcher_clear_success"), Toast.LENGTH_LONG).show();
        // The old entry is removed and setupLauncher rebuilds it from the new resolution state.
        // Returning true marks the click as handled.
        category.removePreference(launcherPreference);
        setupLauncher(category);
        return true;
    }

    /**
     * Creates list preference.
     *
     * @param property property for which this list is
     * @param title    list title
     * @param items    list of items to display
     * @param selected currently selected value
     * @param <T>      class of items
     * @return list preference
     */
    private <T extends SelectItem> ListPreference<T> setupList(UserSettings property,
                                                               String title,
                                                               T[] items,
                                                               T selected) {
        // T must implement SelectItem so the list can show the items and preselect the current
        // value. Changes are saved through OnSettingsChangeListener, like the other settings.
        ListPreference<T> list = new ListPreference<>(this);
        list.setTitle(title);
        list.setItems(items, selected);
        list.setOnPreferenceChangeListener(new OnSettingsChangeListener(property));
        list.setSummary("%s");
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags hide the status bar and keep the display on while settings are open;
        // the preferences themselves are built later in onResume.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Listens for setting change and saves the value to settings.
     */
    class OnSettingsChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * The setting this listener writes; each preference created by the setup helpers gets its
         * own listener instance.
         */
        private final UserSettings property;

        OnSettingsChangeListener(UserSettings property) {
            this.property = property;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The value is stored in UserSettings before saving, and save writes all settings. If
            // saving or the follow-up actions throw, false is returned, so the preference widget
            // rejects the change.
            property.setValue(newValue);
            try {
                UserSettings.save();
                // Some of the settings may change web services state
                if (property == WEB_SERVICES_ENABLED) {
                    boolean enabled = WEB_SERVICES_ENABLED.getBoolean();
                    // Any change to the web services flag restarts the HTTP server, passing the
                    // new flag, and starts or stops WebService to match.
                    HttpServer.stopServer();
                    HttpServer.startServer(enabled);
                    if (enabled) {
                        WebService.start();
                    } else {
                        WebService.stop();
                    }
                } else if (property == START_AT_BOOT
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(SettingsActivity.this)
                        && START_AT_BOOT.getBoolean()) {
                    // Start at boot is enabled but the app lacks permission
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    // This dialog appears only on Android API 23 and later, when start at boot was
                    // just turned on and drawing over other apps is not allowed. The dialog cannot
                    // be cancelled, and its OK button hands off to OverlayPermissionListener.
                    builder.setMessage(Localization.getString("permission_start_at_boot_allow"))
                            .setCancelable(false)
                            .setPositiveButton("OK", new OverlayPermissionListener(this));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } catch (Exception e) {
                LOG.error("Can't save setting for {}", property, e);
                Toast.makeText(SettingsActivity.this,
                        Localization.getString("settings_saving_error"), Toast.LENGTH_LONG).show();
                return false;
            }
            // Edit-text summaries mirror the newly saved text; checkbox summaries stay as fixed
            // help text and list summaries stay as set up.
            if (preference instanceof EditTextPreference) {
                preference.setSummary(newValue.toString());
            }
            return true;
        }
    }

}
