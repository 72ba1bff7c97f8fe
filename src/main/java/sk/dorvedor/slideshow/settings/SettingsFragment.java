/*
 * Builds the settings screen in code: onCreatePreferences looks up the main panel of the layout
 * scheduled for now, then setupLayouts assembles categories of checkbox, text and list preferences
 * plus transition, storage, camera and launcher entries. Checkbox, text and generic list entries
 * share OnSettingsChangeListener, which writes the new value into its UserSettings constant, saves
 * it, and then restarts the web server or asks for the overlay permission when those settings
 * change. Transition changes are stored on the main PanelItem through PanelItemDao, and storage
 * changes go through their own handler. If localization is not yet initialized, the process is
 * restarted and no screen is built.
 */
package sk.dorvedor.slideshow.settings;

import static sk.dorvedor.slideshow.settings.UserSettings.DEVICE_NAME;
import static sk.dorvedor.slideshow.settings.UserSettings.EXTERNAL_STORAGE_PATH;
import static sk.dorvedor.slideshow.settings.UserSettings.HTTP_PORT;
import static sk.dorvedor.slideshow.settings.UserSettings.IMAGE_RESPECT_ORIENTATION;
import static sk.dorvedor.slideshow.settings.UserSettings.IMAGE_SCALE_TYPE;
import static sk.dorvedor.slideshow.settings.UserSettings.LANGUAGE;
import static sk.dorvedor.slideshow.settings.UserSettings.SCREEN_ORIENTATION;
import static sk.dorvedor.slideshow.settings.UserSettings.START_AT_BOOT;
import static sk.dorvedor.slideshow.settings.UserSettings.USB_COPY_FOLDER;
import static sk.dorvedor.slideshow.settings.UserSettings.USB_MOUNT_ACTION;
import static sk.dorvedor.slideshow.settings.UserSettings.WEB_SERVICES_ENABLED;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.time.LocalDateTime;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.InitializerImpl;
import sk.dorvedor.slideshow.SelectItem;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.enums.ScreenOrientation;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.UsbMountAction;
import sk.dorvedor.slideshow.gui.ListPreference;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.MountedStorageUtils;
import sk.dorvedor.slideshow.utils.StorageInfo;

/**
 * Fragment settings for application
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsFragment.class);

    /**
     * Registered in a field initializer so the launcher exists before the fragment is created, as
     * AndroidX requires. The result callback is empty: it only opens the overlay-permission screen
     * and the outcome is ignored.
     */
    private final ActivityResultLauncher<Intent> intentActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
            });
    /**
     * Stays null unless the camera permission was missing when the screen was built;
     * hideCameraPreference relies on that.
     */
    private Preference cameraPreference;
    /**
     * Null when no layout is scheduled for the current time or the lookup failed; the transition
     * entries are added only when it is set.
     */
    private PanelItem mainPanelItem;

    /**
     * Restricts the transition length dialog input to numbers of at most four digits.
     *
     * @param editText editText from transition length dialog
     */
    private static void configureLengthInput(EditText editText) {
        // A plain number class without the signed flag, so no minus sign can be typed; with the
        // four-character filter the largest value is 9999.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    }

    /**
     * Called when main layout transition length is changed
     *
     * @param preference edittextPreference
     * @param newValue   new transition length
     * @return true when saved, false when error occurrs
     */
    private boolean handleAnimationLengthChange(EditTextPreference preference, Preference transitionTypePreference, Object newValue) {
        try {
            String length = (String) newValue;
            // An empty field is stored as 0. For example "" becomes 0 and "1500" becomes 1500, and
            // the summary below then reads "1500 ms".
            mainPanelItem.setAnimationLength(length.isEmpty() ? 0 : Integer.parseInt(length));
            PanelItemDao.getInstance().update(mainPanelItem);
            // The summary is built from the value stored on the panel, not from the raw text.
            preference.setSummary(mainPanelItem.getAnimationLength() + " ms");
            // Returning true accepts the change and lets the preference keep the new text;
            // returning false below keeps the old one.
            return true;
        } catch (SQLException e) {
            LOG.error("Can't save data to database", e);
            Toast.makeText(getContext(), Localization.getString("settings_saving_error"), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Called when main layout transition type is changed
     *
     * @param preference listPreference
     * @param newValue   new transition type
     * @return true when saved, false when error occurrs
     */
    private boolean handleAnimationTypeChange(Preference preference, Object newValue) {
        try {
            // The new value must be the exact name of a TransitionType constant, because valueOf
            // accepts only that.
            mainPanelItem.setAnimationType(TransitionType.valueOf((String) newValue));
            PanelItemDao.getInstance().update(mainPanelItem);
            return true;
        } catch (SQLException e) {
            LOG.error("Can't save data to database", e);
            Toast.makeText(getContext(), Localization.getString("settings_saving_error"), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Called when camera preference is clicked. Requests camera permission.
     *
     * @param preference camera preference
     * @return always true
     */
    private boolean handleCameraPermissionClick(Preference preference) {
        // Uses request code 0; the answer reaches the hosting activity, not this fragment, and
        // hideCameraPreference is the public way to drop the entry afterwards.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 0);
        return true;
    }

    /**
     * Called when external storage change is clicked.
     *
     * @param preference         list preference
     * @param newExternalStorage new value
     * @return true when saving was success, false when something wrong happened
     */
    private boolean handleExternalStorageChange(Preference preference, Object newExternalStorage) {
        // The value is set first so that UserSettings.save writes it. setFilePaths runs only after
        // a successful save, and an exception from either step rejects the change with a toast.
        EXTERNAL_STORAGE_PATH.setValue(newExternalStorage);
        try {
            UserSettings.save();
            InitializerImpl.setFilePaths();
        } catch (Exception e) {
            LOG.error("Can't save setting for {}", EXTERNAL_STORAGE_PATH, e);
            Toast.makeText(getContext(), Localization.getString("settings_saving_error"), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Called when clicked on Launcher clear
     */
    private boolean handleLauncherClearClick(ComponentName launcherComponent, PreferenceGroup launcherCategory, Preference preferenceToRemove,
            Preference preference) {
        // Removes this package's default-activity choices, then disables the launcher component so
        // it no longer answers HOME, without killing the app.
        PackageManager pm = getContext().getPackageManager();
        pm.clearPackagePreferredActivities(getContext().getPackageName());
        pm.setComponentEnabledSetting(launcherComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Toast.makeText(getContext(), Localization.getString("launcher_clear_success"), Toast.LENGTH_LONG).show();
        // The pressed button is removed and setupLauncher is run again, which resolves HOME anew
        // and adds a fresh button whose title fits the new state.
        launcherCategory.removePreference(preferenceToRemove);
        setupLauncher(launcherCategory);
        return true;
    }

    /**
     * Called when clicked on Launcher set
     */
    private boolean handleLauncherSetClick(ComponentName launcherComponent, Preference preference) {
        PackageManager pm = getContext().getPackageManager();
        // The component is disabled and then enabled again before HOME is started, so it is
        // enabled when the system resolves the HOME intent.
        pm.setComponentEnabledSetting(launcherComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(launcherComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        // Required because the HOME activity is started as a new task.
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(selector);
        return true;
    }

    /**
     * Resolves current main panel item
     */
    private void resolveMainPanel() {
        try {
            // Asks for the layout scheduled at this moment; a null id leaves mainPanelItem unset.
            // Any exception is logged and shown as a toast, and the screen is still built, only
            // without the transition entries.
            Integer scheduledId = ScreenLayoutScheduleDao.getInstance().getLayoutForDateTime(LocalDateTime.now());
            if (scheduledId != null) {
                mainPanelItem = PanelItemDao.getInstance().getMainForLayout(scheduledId);
            }
        } catch (Exception e) {
            LOG.error("Can't get data from database", e);
            Toast.makeText(getContext(), Localization.getString("database_error"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the transition length entry from mainPanelItem, so it may be called only when that
     * field is non-null. The text shows the bare number and the summary adds " ms". The change
     * listener hands this same preference to handleAnimationLengthChange, which then refreshes its
     * summary.
     */
    private EditTextPreference setupAnimationLength() {
        EditTextPreference animationLength = new EditTextPreference(getContext());
        animationLength.setKey("transition_length");
        animationLength.setOnBindEditTextListener(SettingsFragment::configureLengthInput);
        animationLength.setTitle(Localization.getString("transition_length"));
        animationLength.setDialogTitle(Localization.getString("transition_length"));
        animationLength.setDialogMessage(Localization.getString("transition_length_help"));
        animationLength.setText(Integer.toString(mainPanelItem.getAnimationLength()));
        animationLength.setSummary(mainPanelItem.getAnimationLength() + " ms");
        animationLength.setOnPreferenceChangeListener((preference, value) ->
            handleAnimationLengthChange(animationLength, preference, value));
        animationLength.setIconSpaceReserved(false);
        return animationLength;
    }

    /**
     * Setup transition type listPreference
     *
     * @return configured listPrerefence
     */
    private ListPreference<TransitionType> setupAnimationType() {
        ListPreference<TransitionType> transitionList = new ListPreference<>(getContext());
        transitionList.setKey("transition_type");
        transitionList.setTitle(Localization.getString("transition_type"));
        // Offers every TransitionType and preselects the one stored on the main panel.
        transitionList.setItems(TransitionType.values(), mainPanelItem.getAnimationType());
        transitionList.setOnPreferenceChangeListener((preference, value) ->
                handleAnimationTypeChange(preference, value)
        );
        // Like every list built here, the summary is the %s pattern rather than fixed text.
        transitionList.setSummary("%s");
        transitionList.setIconSpaceReserved(false);
        return transitionList;
    }

    /**
     * Setups camera permission preference. Adds it when permission is not granted.
     *
     * @param baseCategory category to setup and add this preference
     */
    private void setupCameraPermission(PreferenceGroup baseCategory) {
        // The entry is added only while the permission is missing, so once it is granted nothing
        // shows on the next build.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPreference = new Preference(getContext());
            // Acts as a button only, so nothing is written to shared preferences.
            cameraPreference.setPersistent(false);
            cameraPreference.setTitle(Localization.getString("request_camera_permission"));
            cameraPreference.setSummary(Localization.getString("request_camera_permission_help"));
            // Order 2 puts it after the launcher button, which has order 0 in the same category.
            cameraPreference.setOrder(2);
            cameraPreference.setOnPreferenceClickListener(this::handleCameraPermissionClick);
            cameraPreference.setIconSpaceReserved(false);
            baseCategory.addPreference(cameraPreference);
        }
    }

    /**
     * Creates and setups CheckBoxPreference
     *
     * @param us      UserSettings instance
     * @param title   title text
     * @param summary summary text
     * @return prepared CheckBoxPreference
     */
    private CheckBoxPreference setupCheckbox(UserSettings us, String title, String summary) {
        CheckBoxPreference checkbox = new CheckBoxPreference(getContext());
        // The key is the constant's name, so each UserSettings constant gets its own preference
        // key.
        checkbox.setKey(us.name());
        checkbox.setTitle(title);
        checkbox.setChecked(us.getBoolean());
        checkbox.setSummary(summary);
        // Each preference gets its own listener bound to its constant, so saves go to the right
        // setting.
        checkbox.setOnPreferenceChangeListener(new OnSettingsChangeListener(us));
        checkbox.setIconSpaceReserved(false);
        return checkbox;
    }

    /**
     * Creates and setups EditTextPreference
     *
     * @param us         UserSettings instance
     * @param title      title text
     * @param dialogText text in dialog
     * @param value      setting value
     * @param inputType  inputType for EditText (or {@code null})
     * @param filters    filters for EditText
     * @return prepared EditTextPreference
     */
    private EditTextPreference setupEditText(UserSettings us, String title, String dialogText, String value, Integer inputType,
            InputFilter... filters) {
        EditTextPreference editTextPreference = new EditTextPreference(getContext());
        editTextPreference.setKey(us.name());
        // Runs each time the dialog's EditText is bound, applying the input type and filters on
        // every opening.
        editTextPreference.setOnBindEditTextListener(editText -> configureEditText(inputType, filters, editText));
        editTextPreference.setTitle(title);
        editTextPreference.setDialogTitle(title);
        // A null dialog text leaves the dialog without a message, as the device name entry passes.
        if (dialogText != null) {
            editTextPreference.setDialogMessage(dialogText);
        }
        editTextPreference.setText(value);
        editTextPreference.setOnPreferenceChangeListener(new OnSettingsChangeListener(us));
        // The summary starts as the stored value; OnSettingsChangeListener updates it after a
        // successful save.
        editTextPreference.setSummary(value);
        editTextPreference.setIconSpaceReserved(false);
        return editTextPreference;
    }

    /**
     * Sets input type for EditText in EditTextPreference
     *
     * @param inputType  input type for EditText (or {@code null})
     * @param filters    filters for EditText
     * @param editText   EditText widget to apply filters on
     */
    private static void configureEditText(Integer inputType, InputFilter[] filters, EditText editText) {
        // A null input type keeps the EditText's default input type.
        if (inputType != null) {
            editText.setInputType(inputType);
        }
        // With no filters given, the EditText's own filters are left as they are; device name and
        // USB folder pass none.
        if (filters.length > 0) {
            editText.setFilters(filters);
        }
    }

    /**
     * Setup external storages listPreference
     *
     * @return configured listPreference
     */
    private ListPreference<StorageInfo> setupExternalStorages() {
        ListPreference<StorageInfo> externalStorages = new ListPreference<>(getContext());
        externalStorages.setKey("external_storage_path");
        externalStorages.setTitle(Localization.getString("external_storage_path"));
        // Lists mounted storages plus internal storage. The current choice is a StorageInfo built
        // only from the stored path, with false and zero for its other fields.
        externalStorages.setItems(MountedStorageUtils.getStorageListWithInternal(),
                new StorageInfo(EXTERNAL_STORAGE_PATH.getString(), false, 0L, 0L));
        externalStorages.setOnPreferenceChangeListener((preference, newValue) ->
                handleExternalStorageChange(preference, newValue));
        externalStorages.setSummary("%s");
        externalStorages.setIconSpaceReserved(false);
        return externalStorages;
    }

    /**
     * Setup Launcher-related preferences into given category
     *
     * @param launcherCategory parent PreferenceCategory for preferences
     */
    private void setupLauncher(PreferenceGroup launcherCategory) {
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY returns the activity the system would start for HOME now, or null.
        ResolveInfo launcherInfo = getContext().getPackageManager().resolveActivity(selector, PackageManager.MATCH_DEFAULT_ONLY);
        // The launcher component is named by its class string in this package.
        ComponentName launcherComponent = new ComponentName(getContext(), "sk.dorvedor.slideshow.LauncherActivity");
        Preference launcherButton = new Preference(getContext());
        launcherButton.setPersistent(false);
        OnPreferenceClickListener launcherMethod;
        // If this app already answers HOME, the button offers clearing it. Otherwise, including a
        // null result, it offers setting it, with a help summary.
        if (launcherInfo != null && launcherInfo.activityInfo.packageName.equals(getContext().getPackageName())) {
            launcherButton.setTitle(Localization.getString("launcher_clear"));
            launcherMethod = (preference) -> handleLauncherClearClick(launcherComponent, launcherCategory, launcherButton, preference);
        } else {
            launcherButton.setTitle(Localization.getString("launcher_set"));
            launcherButton.setSummary(Localization.getString("launcher_set_help"));
            launcherMethod = (preference) -> handleLauncherSetClick(launcherComponent, preference);
        }
        launcherButton.setOnPreferenceClickListener(launcherMethod);
        // Order 0 places the launcher button first in its category.
        launcherButton.setOrder(0);
        launcherButton.setIconSpaceReserved(false);
        launcherCategory.addPreference(launcherButton);
    }

    /**
     * Setup layout of the settings
     *
     * @param root The PreferenceScreen of the hierarchy to attach the preferences to.
     */
    private void setupLayouts(PreferenceScreen root) {
        PreferenceCategory basicCategory = new PreferenceCategory(getContext());
        basicCategory.setIconSpaceReserved(false);
        basicCategory.setTitle(Localization.getString("basic_settings"));
        root.addPreference(basicCategory);
        // Start at boot
        basicCategory.addPreference(setupCheckbox(START_AT_BOOT, Localization.getString("start_at_boot"),
                Localization.getString("start_at_boot_help_short")));
        // Device name
        UserSettings userSettings = DEVICE_NAME;
        // Device name uses no dialog message and no input type or filters, so any text is
        // accepted.
        basicCategory.addPreference(setupEditText(userSettings, Localization.getString("device_name"), null,
                userSettings.getString(), null));
        // External storage
        basicCategory.addPreference(setupExternalStorages());
        // Web services enabled
        basicCategory.addPreference(setupCheckbox(WEB_SERVICES_ENABLED, Localization.getString("web_services_enabled"),
                Localization.getString("web_services_enabled_help")));
        // HTTP port
        UserSettings httpPortUS = HTTP_PORT;
        // HTML tags are stripped from the help string: "<br>" becomes a space and "<i>" and "</i>"
        // are removed. This is because the dialog message shows plain text. Input is numeric and
        // limited to five digits.
        basicCategory.addPreference(setupEditText(httpPortUS, Localization.getString("http_port"),
                Localization.getString("http_port_help").replace("<br>", " ")
                        .replace("<i>", "").replace("</i>", ""),
                httpPortUS.getInteger().toString(), InputType.TYPE_CLASS_NUMBER, new InputFilter.LengthFilter(5)));
        // Language
        UserSettings languageUS = LANGUAGE;
        // The current language is read from the stored setting and preselected among all Language
        // values.
        basicCategory.addPreference(setupList(languageUS, Localization.getString("language"), Language.values(),
                languageUS.getEnum(Language.class)));

        // Onscreen formatting
        PreferenceCategory onscreenCategory = new PreferenceCategory(getContext());
        onscreenCategory.setIconSpaceReserved(false);
        onscreenCategory.setTitle(Localization.getString("onscreen_formatting"));
        root.addPreference(onscreenCategory);
        // Screen orientation
        UserSettings screenOrientationUS = SCREEN_ORIENTATION;
        // Each list gets every constant of its enum and preselects the stored one.
        onscreenCategory.addPreference(setupList(screenOrientationUS, Localization.getString("screen_orientation"),
                ScreenOrientation.values(), screenOrientationUS.getEnum(ScreenOrientation.class)));
        // Image scale type
        UserSettings imageScaleTypeUS = IMAGE_SCALE_TYPE;
        onscreenCategory.addPreference(setupList(imageScaleTypeUS, Localization.getString("image_scale_type"), ScaleType.values(),
                imageScaleTypeUS.getEnum(ScaleType.class)));
        // Respect image orientation
        root.addPreference(setupCheckbox(IMAGE_RESPECT_ORIENTATION, Localization.getString("image_respect_orientation"),
                Localization.getString("image_respect_orientation_help")));
        // Transition type and length are shown only when a main panel was resolved for the current
        // schedule.
        if (mainPanelItem != null) {
            // Transition
            onscreenCategory.addPreference(setupAnimationType());
            onscreenCategory.addPreference(setupAnimationLength());
        }

        // USB flash drive
        PreferenceCategory usbCategory = new PreferenceCategory(getContext());
        usbCategory.setIconSpaceReserved(false);
        usbCategory.setTitle(Localization.getString("usb_flash_drive"));
        root.addPreference(usbCategory);
        // USB Mount Action
        UserSettings usbMountActionUS = USB_MOUNT_ACTION;
        // USB mount action is a list of every UsbMountAction, preselected from the stored setting.
        usbCategory.addPreference(setupList(usbMountActionUS, Localization.getString("usb_mount_action"), UsbMountAction.values(),
                usbMountActionUS.getEnum(UsbMountAction.class)));
        // USB Copy Folder
        UserSettings usbCopyFolderUS = USB_COPY_FOLDER;
        // The USB copy folder is free text with a help message in its dialog.
        usbCategory.addPreference(setupEditText(usbCopyFolderUS, Localization.getString("usb_copy_folder"),
                Localization.getString("usb_copy_folder_help"), usbCopyFolderUS.getString(), null));

        // Other
        PreferenceCategory otherCategory = new PreferenceCategory(getContext());
        // This category has no title; it holds only the camera and launcher buttons.
        otherCategory.setIconSpaceReserved(false);
        root.addPreference(otherCategory);
        // The camera entry is added only if the permission is missing; setOrder puts the launcher
        // button (0) before it (2).
        setupCameraPermission(otherCategory);
        setupLauncher(otherCategory);
        setPreferenceScreen(root);
    }

    /**
     * Creates and setup ListPreference
     *
     * @param us    UserSettings name
     * @param title title of preference
     * @param items items in list
     * @param value selected value
     * @param <T>   class extending SelectItem
     * @return prepared ListPreference
     */
    private <T extends SelectItem> ListPreference<T> setupList(UserSettings us, String title, T[] items, T value) {
        ListPreference<T> screenOrientation = new ListPreference<>(getContext());
        screenOrientation.setKey(us.name());
        screenOrientation.setTitle(title);
        screenOrientation.setItems(items, value);
        screenOrientation.setOnPreferenceChangeListener(new OnSettingsChangeListener(us));
        screenOrientation.setSummary("%s");
        screenOrientation.setIconSpaceReserved(false);
        return screenOrientation;
    }

    /**
     * Method for hiding camera permission preference after sucessful permission request
     */
    public void hideCameraPreference() {
        // Checks the parent too, so calling this when the entry was never added or is already
        // removed does nothing.
        if (cameraPreference != null && cameraPreference.getParent() != null) {
            cameraPreference.getParent().removePreference(cameraPreference);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A null language means the app was not initialized. ProcessPhoenix restarts the whole
        // process instead of building a screen with missing texts.
        if (Localization.getLanguage() == null) {
            LOG.debug("Not initialized, restarting");
            ProcessPhoenix.triggerRebirth(getContext());
        } else {
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getContext());
            // Must run before setupLayouts, which reads mainPanelItem to decide whether to add the
            // transition entries.
            resolveMainPanel();
            setupLayouts(root);
            setPreferenceScreen(root);
        }
    }

    /**
     * Class for saving changed setting. Displays Toast when something went wrong.
     */
    class OnSettingsChangeListener implements OnPreferenceChangeListener {
        /**
         * The setting this listener writes, and also what onPreferenceChange compares against to
         * choose follow-up work.
         */
        private final UserSettings property;

        /**
         * Constructs listener
         *
         * @param property property to save
         */
        private OnSettingsChangeListener(UserSettings property) {
            this.property = property;
        }

        private void displayStartOnBootPermissionDialog() {
            // The dialog cannot be cancelled, so it closes only through its OK button, which is
            // wired through ClickDispatcher.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Localization.getString("permission_start_at_boot_allow"))
                    .setCancelable(false)
                    .setPositiveButton("OK", new ClickDispatcher(this, 0));
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Opens the system screen for drawing over other apps, aimed at this package with a
         * "package:" URI. If no activity handles that intent, the error is logged and a toast is
         * shown.
         */
        void onStartOnBootDialogOk(DialogInterface dialog, int id) {
                        try {
                            intentActivityResultLauncher.launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getContext().getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            LOG.error("Can't open settings for allowing start on boot", e);
                            Toast.makeText(getContext(), Localization.getString("permission_start_at_boot_error"), Toast.LENGTH_LONG).show();
                        }
        }

        /**
         * Restarts webservice based on WEB_SERVICES_ENABLED property
         *
         * @throws IOException              Thrown when something went wron
         * @throws KeyManagementException   Thrown when something went wron
         * @throws KeyStoreException        Thrown when something went wron
         * @throws NoSuchAlgorithmException Thrown when something went wron
         * @throws UnrecoverableKeyException Thrown when something went wron
         * @throws CertificateException     Thrown when something went wron
         */
        private void restartWebService() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
            // Read after onPreferenceChange has set and saved the value, so it is the new setting.
            boolean webServicesEnabled = WEB_SERVICES_ENABLED.getBoolean();
            // stop just in case
            HttpServer.stopServer();
            // The server is always stopped and then started with the flag. WebService is started
            // or stopped to match the same flag.
            HttpServer.startServer(webServicesEnabled);
            if (webServicesEnabled) {
                WebService.start();
            } else {
                WebService.stop();
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Set before saving, so both the save and the checks below see the new value.
            property.setValue(newValue);
            try {
                UserSettings.save();
                if (property == WEB_SERVICES_ENABLED) {
                    restartWebService();
                } else if (property == START_AT_BOOT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())
                        && START_AT_BOOT.getBoolean()) {
                    displayStartOnBootPermissionDialog();
                }
            } catch (Exception e) {
                LOG.error("Can't save setting for {}", property, e);
                Toast.makeText(getContext(), Localization.getString("settings_saving_error"), Toast.LENGTH_LONG).show();
                return false;
            }
            // Only text entries need a manual summary update; lists use the %s summary, and
            // checkboxes keep fixed text.
            if (preference instanceof EditTextPreference) {
                preference.setSummary(newValue.toString());
            }
            return true;
        }
    }

}
