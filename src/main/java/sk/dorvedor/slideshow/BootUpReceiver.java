/*
 * Starts the app after boot or after the package is replaced. onReceive filters the intent: boot
 * events are skipped when this app is the default home launcher, and package replacement always
 * proceeds. The context field hands the receiver's context to a background thread. That thread
 * waits for external storage to mount, sets the file paths, and starts StartupActivity if
 * START_AT_BOOT is on.
 */
package sk.dorvedor.slideshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.SleepUtils;

public class BootUpReceiver extends BroadcastReceiver implements Runnable {

    private Context context;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i("slideshow", "Received boot-up event " + intent.getAction());
        if (intent.getAction() == null) {
            return;
        }
        // The standard boot action and the QUICKBOOT_POWERON action are handled alike. Any action
        // other than these and MY_PACKAGE_REPLACED is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
            if (isLauncher(context)) {
                return;
            }
        } else if (!intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            return;
        }
        this.context = context;
        // The storage wait can take about 30 seconds, so it runs on its own thread instead of
        // inside onReceive.
        new Thread(this, "StartupCheckThread").start();
    }

    private boolean isLauncher(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        try {
            // Asks which activity answers a HOME intent with MATCH_DEFAULT_ONLY. Any exception is
            // logged and treated as "not the launcher", so the app still starts.
            final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo.packageName.equals(context.getPackageName())) {
                Log.i("slideshow", "Slideshow is set as launcher, won't start second time");
                return true;
            }
        } catch (Exception ex) {
            Log.w("slideshow", "Slideshow can't resolve whether it is set as launcher", ex);
        }
        return false;
    }

    private void launchApp(Context context) {
        FileConstants.MAIN_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/slideshow/";
        FileConstants.setFileConstants();
        if (UserSettings.START_AT_BOOT.getBoolean()) {
            Log.i("slideshow", "Starting main Slideshow app");
            final Intent startupIntent = new Intent(context, StartupActivity.class);
            // A receiver context has no activity task, so startActivity needs
            // FLAG_ACTIVITY_NEW_TASK.
            startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startupIntent);
        }
    }

    @Override
    public void run() {
        int cycles = 0;
        // Makes up to 50 checks 600 ms apart, about 30 seconds in total, and launches even if
        // storage never becomes mounted.
        while (cycles++ < 50) {
            final File sd = Environment.getExternalStorageDirectory();
            if (sd.isDirectory() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                break;
            } else {
                SleepUtils.sleep(600);
            }
        }
        launchApp(context);
    }
}
