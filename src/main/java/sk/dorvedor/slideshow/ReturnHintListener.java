package sk.dorvedor.slideshow;

import android.app.Activity;
import android.preference.Preference;

/**
 * "Press back to return" entry of the legacy settings screen: a click returns to the app as the
 * back key does.
 */
public class ReturnHintListener implements Preference.OnPreferenceClickListener {

    private final Activity activity;

    public ReturnHintListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        activity.finish();
        return true;
    }
}
