package sk.dorvedor.slideshow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.enums.ScreenOrientation;
import sk.dorvedor.slideshow.enums.VideoPlayerType;

/**
 * Settings saved to settings.xml and read back at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reads settings.xml again, as a new start of the app would, into the helper UserSettings uses.
     */
    private static void reloadSettings() throws Exception {
        // The private constructor builds a second helper that reads settings.xml afresh. Only its
        // properties are copied into the existing instance, so UserSettings, which goes through
        // getInstance(), sees the file's contents.
        final Constructor<SettingsHelper> constructor = SettingsHelper.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        final Field properties = SettingsHelper.class.getDeclaredField("properties");
        properties.setAccessible(true);
        properties.set(SettingsHelper.getInstance(), properties.get(constructor.newInstance()));
    }

    private static Properties settingsFile() throws Exception {
        final Properties file = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.SETTINGS_PATH)) {
            file.loadFromXML(in);
        }
        return file;
    }

    @Test
    public void savedSettingsAreWrittenWithLowerCaseKeysAndReadBackAfterRestart() throws Exception {
        // This must run before the first reloadSettings, so that the read finds no settings.xml in
        // the new folder.
        TempStorage.use(temp.getRoot());
        reloadSettings(); // no settings.xml yet: every setting has its default
        // This setting has no default, so its enum reads as null.
        assertNull(UserSettings.VIDEO_PLAYER_TYPE.getEnum(VideoPlayerType.class));
        assertEquals(ScreenOrientation.DEFAULT, UserSettings.SCREEN_ORIENTATION.getEnum(ScreenOrientation.class));

        UserSettings.DEVICE_NAME.setValue("Lobby");
        UserSettings.HTTP_PORT.setValue(8080);
        UserSettings.START_AT_BOOT.setValue(true);
        UserSettings.SCREEN_ORIENTATION.setValue(ScreenOrientation.ROTATE_2);
        // Set before save() so the test can see that saving drops the imported hash.
        SystemSettings.setImportedConfigHash("abc");
        UserSettings.save();

        // Read the file itself rather than the helper, so the checks cover what was actually
        // written.
        final Properties file = settingsFile();
        assertEquals("Lobby", file.getProperty("device_name"));
        assertEquals("8080", file.getProperty("http_port"));
        assertEquals("ROTATE_2", file.getProperty("screen_orientation"));
        // Keys are written in lower case, never under the enum constant's name.
        assertFalse(file.containsKey("DEVICE_NAME"));
        // a changed configuration no longer matches the last imported one
        assertFalse(file.containsKey("imported_config_hash"));

        reloadSettings();
        assertEquals("Lobby", UserSettings.DEVICE_NAME.getString());
        assertEquals(Integer.valueOf(8080), UserSettings.HTTP_PORT.getInteger());
        assertEquals(true, UserSettings.START_AT_BOOT.getBoolean());
        assertEquals(ScreenOrientation.ROTATE_2, UserSettings.SCREEN_ORIENTATION.getEnum(ScreenOrientation.class));
        assertNull(UserSettings.VIDEO_PLAYER_TYPE.getEnum(VideoPlayerType.class));
        assertNull(SystemSettings.getImportedConfigHash());

        // null removes the key (the default applies again); an unknown enum name reads as the default
        UserSettings.DEVICE_NAME.setValue(null);
        UserSettings.SCREEN_ORIENTATION.setValue("SIDEWAYS");
        UserSettings.save();
        assertFalse(settingsFile().containsKey("device_name"));
        reloadSettings();
        // This is DEVICE_NAME's default, which returns once its key has been removed.
        assertEquals("Not configured device", UserSettings.DEVICE_NAME.getString());
        assertEquals(ScreenOrientation.DEFAULT, UserSettings.SCREEN_ORIENTATION.getEnum(ScreenOrientation.class));
    }
}
