package sk.dorvedor.slideshow;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * "OK" of the legacy settings dialog about starting at boot: opens the system screen that allows
 * drawing over other apps, which the boot receiver needs.
 */
public class OverlayPermissionListener implements DialogInterface.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(OverlayPermissionListener.class);

    /**
     * The settings listener that showed the dialog.
     */
    private final Preference.OnPreferenceChangeListener settingsListener;

    public OverlayPermissionListener(final Preference.OnPreferenceChangeListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Context context = ((AlertDialog) dialog).getContext();
        try {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            LOG.error("Can't open settings for allowing start on boot (asked by {})", settingsListener, e);
            Toast.makeText(context, Localization.getString("permission_start_at_boot_error"), Toast.LENGTH_LONG).show();
        }
    }
}
