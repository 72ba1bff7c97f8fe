/*
 * Dispatches a view click to a static settings handler picked by the constructor's mode, passing
 * along the stored activity.
 */
package listeners;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import sk.dorvedor.slideshow.settings.AdvancedSettingsActivity;
import sk.dorvedor.slideshow.settings.SettingsActivity;

public final class SettingsClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final int mode;

    public SettingsClickListener(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 needs an AdvancedSettingsActivity, and any other mode needs a SettingsActivity; a
        // mismatch throws ClassCastException at click time.
        switch (mode) {
            case 0:
                AdvancedSettingsActivity.onBackClick((AdvancedSettingsActivity) activity, view);
                return;
            default:
                SettingsActivity.onGoToPlaybackClick((SettingsActivity) activity, view);
        }
    }
}
