/*
 * Holds the current activity statically and lazily caches two device identifiers: the Android ID
 * from secure settings and the serial number read through a getprop shell call. CONTEXT must be
 * set before getDeviceId is first called.
 */
package sk.dorvedor.slideshow;

import android.app.Activity;
import android.provider.Settings;

import sk.dorvedor.slideshow.utils.Shell;

public class ContextHolder {

    public static Activity CONTEXT;
    public static SlideshowActivity ACTIVITY;

    private static String deviceId;
    private static String serialNumber;

    public static String getDeviceId() {
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * Return device serial number
     */
    public static String getSerialNumber() {
        if (serialNumber != null) {
            return serialNumber;
        }
        try {
            // Removes any <br> markers from the shell output and trims it; an empty result is not
            // cached, so the next call runs the command again.
            String sn = Shell.processWithOutput("getprop ro.serialno").getStdout()
                    .replace("<br>", "").trim();
            if (!sn.isEmpty()) {
                serialNumber = sn;
                return sn;
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            // Not available
        }
        return null;
    }
}
