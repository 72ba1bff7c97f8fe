package sk.dorvedor.slideshow;

import android.Manifest;
import android.app.Activity;
import android.preference.Preference;

import androidx.core.app.ActivityCompat;

/**
 * Camera permission entry of the legacy settings screen: asks for the camera permission.
 */
public class CameraPermissionListener implements Preference.OnPreferenceClickListener {

    private final Activity activity;

    public CameraPermissionListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0);
        return true;
    }
}
