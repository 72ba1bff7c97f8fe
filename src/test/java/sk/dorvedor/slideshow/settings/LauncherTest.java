package sk.dorvedor.slideshow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dorvedor.slideshow.R;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.userinput.DrawerItemClickListener;

/**
 * The basic settings' launcher button makes the app the HOME app (enabling the
 * LauncherActivity alias and offering Android's home chooser) and its "clear" variant undoes it;
 * while the app is HOME, the drawer's EXIT starts another launcher instead of leaving to itself,
 * and otherwise closes the slideshow.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();

    private final ComponentName alias = new ComponentName(RuntimeEnvironment.getApplication(), "sk.dorvedor.slideshow.LauncherActivity");

    @After
    public void stop() {
        WebService.stop();
        HttpServer.stopServer();
        DatabaseManager.closeDatabase();
    }

    @Test(timeout = 90000)
    public void launcherButtonSetsAndClearsHomeAndExitLeavesToAnotherLauncher() throws Exception {
        final SlideshowActivity activity = Screen.start(folder.newFolder("storage"), "a.jpg");
        // another launcher on the device
        final ComponentName other = new ComponentName("org.example.home", "org.example.home.Home");
        shadowOf(packages).addActivityIfNotPresent(other);
        shadowOf(packages).addIntentFilterForActivity(other, new IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_HOME);
            addCategory(Intent.CATEGORY_DEFAULT);
        }});

        // set: the alias is enabled and Android's home chooser is opened
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(alias));
        launcherButton(settings, "launcher_set").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(alias));
        final Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, chooser.getAction());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(packages.queryIntentActivities(HOME, 0).stream()
                .anyMatch(home -> home.activityInfo.name.equals(alias.getClassName())));

        // the user picks this app as HOME: EXIT leaves to the other launcher, the slideshow stays
        packages.addPreferredActivity(new IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_HOME);
            addCategory(Intent.CATEGORY_DEFAULT);
        }}, 1, new ComponentName[]{alias, other}, alias);
        assertEquals(activity.getPackageName(), packages.resolveActivity(HOME, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName);
        exit(activity);
        final Intent left = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(other, left.getComponent());
        assertFalse(activity.isFinishing());

        // clear: the alias is disabled and the button turns back to "set"
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        launcherButton(settings, "launcher_clear").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(alias));
        assertFalse(packages.queryIntentActivities(HOME, 0).stream()
                .anyMatch(home -> home.activityInfo.name.equals(alias.getClassName())));
        launcherButton(settings, "launcher_set");

        // not HOME: EXIT closes the slideshow
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        exit(activity);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    private static void exit(final SlideshowActivity activity) throws InterruptedException {
        final ListView list = activity.findViewById(R.id.drawer_list);
        final DrawerItemClickListener menu = (DrawerItemClickListener) list.getOnItemClickListener();
        // EXIT is the menu's last item
        list.performItemClick(null, menu.menuItems.size() - 1, 0);
        Screen.run(300);
    }

    /** The launcher button of the basic settings, found by its title. */
    private static Preference launcherButton(final SettingsActivity settings, final String title) {
        final SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.basic_settings);
        final Preference found = find(fragment.getPreferenceScreen(), Localization.getString(title));
        if (found == null) {
            throw new AssertionError("no button " + title);
        }
        return found;
    }

    private static Preference find(final PreferenceGroup group, final String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            final Preference preference = group.getPreference(i);
            if (title.contentEquals(String.valueOf(preference.getTitle()))) {
                return preference;
            }
            if (preference instanceof PreferenceGroup) {
                final Preference inner = find((PreferenceGroup) preference, title);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
