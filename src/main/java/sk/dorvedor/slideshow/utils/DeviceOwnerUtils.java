package sk.dorvedor.slideshow.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.AppAdminReceiver;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.exception.DeviceOwnerExeception;

/**
 * Device owner (kiosk) functions: the app as device owner or admin through {@link AppAdminReceiver},
 * the app as lock-task package, and lock task mode of the slideshow activity.
 */
public class DeviceOwnerUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceOwnerUtils.class);

    private DeviceOwnerUtils() {
    }

    private static DevicePolicyManager getManager() {
        return (DevicePolicyManager) ContextHolder.CONTEXT.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private static ComponentName getAdmin() {
        // The component must match the receiver declared as the device admin, or the manager calls
        // and dpm reject it.
        return new ComponentName(ContextHolder.CONTEXT, AppAdminReceiver.class);
    }

    public static boolean isDeviceOwnerApp() {
        return getManager().isDeviceOwnerApp(ContextHolder.CONTEXT.getPackageName());
    }

    public static boolean isDeviceAdminApp() {
        return getManager().isAdminActive(getAdmin());
    }

    /**
     * @return true if the app may enter lock task mode without the user pinning it
     */
    public static boolean hasLockTaskPackages() {
        // isLockTaskPermitted exists only from API 23, so older devices always report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getManager().isLockTaskPermitted(ContextHolder.CONTEXT.getPackageName());
    }

    /**
     * @return true if the device is in lock task mode now
     */
    public static boolean isLockTask() {
        ActivityManager activityManager = (ActivityManager) ContextHolder.CONTEXT.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 23, both the locked and the user-pinned states count as lock task mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
        return activityManager.isInLockTaskMode();
    }

    /**
     * Makes the app device owner with "dpm set-device-owner" in a root shell. Android accepts this
     * only while no accounts are set up on the device.
     *
     * @throws DeviceOwnerExeception if the command fails
     */
    public static void setDeviceOwnerApp() throws IOException, InterruptedException, DeviceOwnerExeception {
        // flattenToShortString gives the "package/class" form that dpm takes.
        String command = "dpm set-device-owner " + getAdmin().flattenToShortString();
        Shell.Response response = Shell.processWithOutput(command, true);
        LOG.info("Setting device owner: {}", response);
        // Both the exit code and the manager's own view must show ownership before this counts as
        // success.
        if (response.getResult() != 0 || !isDeviceOwnerApp()) {
            throw new DeviceOwnerExeception("Can't set device owner: " + response.getStdout() + response.getStderr());
        }
    }

    public static void clearDeviceOwnerApp() throws DeviceOwnerExeception {
        try {
            // Android throws SecurityException here when the app is not device owner.
            getManager().clearDeviceOwnerApp(ContextHolder.CONTEXT.getPackageName());
        } catch (SecurityException ex) {
            throw new DeviceOwnerExeception("Can't clear device owner", ex);
        }
    }

    public static void clearDeviceAdminApp() throws DeviceOwnerExeception {
        try {
            getManager().removeActiveAdmin(getAdmin());
        } catch (SecurityException ex) {
            throw new DeviceOwnerExeception("Can't clear device admin", ex);
        }
    }

    /**
     * Allows the app to enter lock task mode; only a device owner may do this.
     */
    public static void setLockTaskPackages() throws DeviceOwnerExeception {
        try {
            // This replaces any earlier list, so afterwards only this app may lock.
            getManager().setLockTaskPackages(getAdmin(), new String[]{ContextHolder.CONTEXT.getPackageName()});
        } catch (SecurityException ex) {
            throw new DeviceOwnerExeception("Can't set lock task packages, the app must be device owner", ex);
        }
    }

    /**
     * Pins the slideshow activity. Without lock-task permission Android asks the user to confirm.
     */
    public static void startLockTask() throws DeviceOwnerExeception {
        try {
            // Without permission the user is asked to confirm, so returning does not mean the
            // screen is pinned yet.
            getActivity().startLockTask();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException ex) {
            throw new DeviceOwnerExeception("Can't start lock task", ex);
        }
    }

    public static void stopLockTask() throws DeviceOwnerExeception {
        try {
            getActivity().stopLockTask();
        } catch (SecurityException | IllegalStateException ex) {
            throw new DeviceOwnerExeception("Can't stop lock task", ex);
        }
    }

    private static Activity getActivity() throws DeviceOwnerExeception {
        // This is null whenever no slideshow activity is running.
        if (ContextHolder.ACTIVITY == null) {
            throw new DeviceOwnerExeception("The slideshow activity is not running");
        }
        return ContextHolder.ACTIVITY;
    }
}
