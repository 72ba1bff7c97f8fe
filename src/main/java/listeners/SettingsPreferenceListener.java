/*
 * Forwards preference clicks and value changes to static handlers on the settings fragment, so one
 * object can be registered as both listener kinds. Clicks go to the camera-permission handler
 * whatever the mode.
 */
package listeners;

import androidx.preference.Preference;

import sk.dorvedor.slideshow.settings.SettingsFragment;

public final class SettingsPreferenceListener implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;
    public final int mode;

    public SettingsPreferenceListener(SettingsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        // Mode 1 selects the external-storage handler; every other value, including 0, selects the
        // animation-type handler. Its boolean goes straight back to the preference, where true
        // lets the new value be saved.
        switch (mode) {
            case 1:
                return SettingsFragment.handleExternalStorageChange(fragment, preference, value);
            default:
                return SettingsFragment.handleAnimationTypeChange(fragment, preference, value);
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.handleCameraPermissionClick(fragment, preference);
    }
}
