package sk.dorvedor.slideshow;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * "Launcher clear" entry of the legacy settings screen: stops the app being the home launcher and
 * removes the entry.
 */
public class ClearLauncherListener implements Preference.OnPreferenceClickListener {

    private final Context context;
    private final ComponentName component;
    private final PreferenceGroup category;
    private final Preference launcherPreference;

    public ClearLauncherListener(final Context context, final ComponentName component,
            final PreferenceGroup category, final Preference launcherPreference) {
        this.context = context;
        this.component = component;
        this.category = category;
        this.launcherPreference = launcherPreference;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        final PackageManager pm = context.getPackageManager();
        // Without the preferred activity and with the component disabled, HOME no longer resolves
        // to this app.
        pm.clearPackagePreferredActivities(context.getPackageName());
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Toast.makeText(context, Localization.getString("launcher_clear_success"), Toast.LENGTH_LONG).show();
        category.removePreference(launcherPreference);
        return true;
    }
}
