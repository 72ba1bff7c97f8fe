package sk.dorvedor.slideshow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;

/**
 * "Launcher set" entry of the legacy settings screen: enables the launcher component and opens
 * the home chooser, so the app can be picked as the home launcher.
 */
public class SetLauncherListener implements Preference.OnPreferenceClickListener {

    private final Context context;
    private final ComponentName component;

    public SetLauncherListener(final Context context, final ComponentName component) {
        this.context = context;
        this.component = component;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        final PackageManager pm = context.getPackageManager();
        // Switching the component off and on makes the system offer the chooser again.
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        final Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);
        return true;
    }
}
