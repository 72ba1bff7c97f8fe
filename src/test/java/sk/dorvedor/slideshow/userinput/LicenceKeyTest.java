package sk.dorvedor.slideshow.userinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.utils.LicenseKeyUtils;

/**
 * The trial sign and the licence dialog: without a licence key of this device the app
 * stays unlicensed. Only refusals are tested.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceKeyTest {

    private static final String DEVICE_ID = "5f3a9c0e7b21d4a8";
    private static final String[] WRONG_KEYS = {"", "L", "WRONG-KEY", DEVICE_ID, DEVICE_ID.toUpperCase()};

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        TempStorage.use(storage.getRoot());
        activity = ContextHolder.CONTEXT;
    }

    @Test
    public void withoutKeyOrWithWrongKeyTheDeviceIsUnlicensed() {
        // GuiCreator shows the "Free trial" sign when this is false
        assertNull(SystemSettings.getLicenseKey());
        assertFalse(LicenseKeyUtils.isStoredLicenceKeyValid());

        // Keys entered in the drawer's licence dialog are refused and not stored ...
        for (String key : WRONG_KEYS) {
            final EditText field = new EditText(activity);
            field.setText(key);
            DrawerItemClickListener.checkLicenseKey(field, null, 0);
            assertEquals(key, Localization.getString("license_key_invalid"), ShadowToast.getTextOfLatestToast());
            assertNull(key, SystemSettings.getLicenseKey());
        }
        // ... and the stored-key check used at start-up agrees with the dialog
        for (String key : WRONG_KEYS) {
            SystemSettings.setLicenseKey(key);
            assertFalse(key, LicenseKeyUtils.isStoredLicenceKeyValid());
        }
    }
}
