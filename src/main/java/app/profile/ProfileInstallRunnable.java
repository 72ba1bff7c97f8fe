/*
 * When executed, runs one of two static ProfileInstallerInitializer entry points with the stored
 * Android Context. This allows that work to be posted to another thread or queue.
 */
package app.profile;

import android.content.Context;

import androidx.profileinstaller.ProfileInstallerInitializer;

public final class ProfileInstallRunnable implements Runnable {

    public final int operation;
    public final Context context;

    public ProfileInstallRunnable(Context context, int operation) {
        this.operation = operation;
        this.context = context;
    }

    @Override
    public final void run() {
        // Operation 0 selects b, and every other value, including negatives, selects c.
        switch (operation) {
            case 0:

                ProfileInstallerInitializer.b(context);
                break;
            default:

                ProfileInstallerInitializer.c(context);
                break;
        }
    }
}
