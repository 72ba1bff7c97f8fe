/*
 * Hosts the basic settings layout and localizes it on each resume. A static firstStart flag
 * decides whether onResume fills in the welcome text or removes the welcome block; it is set from
 * outside through setFirstStart and cleared by onGoToPlaybackClick. When the first permission in a
 * result is the camera and it is granted, the SettingsFragment is told to hide its camera
 * preference. Any grant of a first requested permission shows a toast.
 */
package sk.dorvedor.slideshow.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.R;
import sk.dorvedor.slideshow.localization.Localization;

import listeners.SettingsClickListener;

/**
 * Main settings activity
 */
public class SettingsActivity extends AppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsActivity.class);

    /**
     * Static, so it is shared by every instance and outlives activity recreation within the
     * process.
     */
    private static boolean firstStart;

    /**
     * Triggered by click on button
     *
     * @param activity activity
     * @param view     view
     */
    public static void onGoToPlaybackClick(final SettingsActivity activity, final View view) {
        // Cleared so a later opening of settings drops the welcome block.
        firstStart = false;
        // Closes any activity this one started with request code 5 before closing itself.
        activity.finishActivity(5);
        activity.finish();
    }

    public static void setFirstStart(boolean firstStart) {
        SettingsActivity.firstStart = firstStart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.basic_settings);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission and its result are checked; an empty result array does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissions[0].equals(Manifest.permission.CAMERA)) {
                ((SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.basic_settings))
                        .hideCameraPreference();
            }
            Toast.makeText(this, Localization.getString("permission_granted"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a language none of the localized texts below can be set, so the process is
        // restarted instead.
        if (Localization.getLanguage() == null) {
            LOG.debug("Not initialized, restarting");
            ProcessPhoenix.triggerRebirth(this);
        } else {
            setTitle(getText(R.string.app_name) + " - " + Localization.getString("basic_settings"));

            final Button backButton = findViewById(R.id.back_to_playing);
            backButton.setText(Localization.getString("go_to_playback"));
            backButton.setOnClickListener(new SettingsClickListener(this, 1));

            if (firstStart) {
                final TextView welcomeText = findViewById(R.id.welcome_text);
                welcomeText.setText(Localization.getString("welcome_settings"));
            } else {
                ViewGroup welcomeLayout = findViewById(R.id.welcome_layout);
                // Once removed, the block is no longer found, so later resumes skip this step.
                if (welcomeLayout != null && welcomeLayout.getParent() != null) {
                    ((ViewManager) welcomeLayout.getParent()).removeView(welcomeLayout);
                }
            }
        }
    }
}
