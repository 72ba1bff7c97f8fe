/*
 * Wraps one of a fixed set of static app actions in a Runnable, so the action can be handed to any
 * thread or executor that takes a Runnable. The integer code given at construction picks which
 * action run performs. The code is final, so each instance performs the same action every time it
 * runs.
 */
package app.action;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.benchmark.MultithreadBenchmark;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.userinput.ActionHelper;
import sk.dorvedor.slideshow.userinput.DrawerItemClickListener;
import sk.dorvedor.slideshow.userinput.KeyboardListener;

public final class ActionRunnable implements Runnable {

    /**
     * Codes 0 to 10 map to specific calls in run. Any other value, including negatives, falls
     * through to reloading the app.
     */
    public final int actionCode;

    public ActionRunnable(int actionCode) {
        this.actionCode = actionCode;
    }

    @Override
    public final void run() {
        // Codes 3 and 4 both call exitFullscreen. Changing one branch leaves the other code's
        // behaviour as it was.
        switch (actionCode) {
            case 0:
                MultithreadBenchmark.formatDatesAndSines();
                break;
            case 1:
                TriggerProcessor.fireTimerEvent();
                break;
            case 2:
                ActionHelper.enterFullscreen();
                break;
            case 3:
                ActionHelper.exitFullscreen();
                break;
            case 4:
                ActionHelper.exitFullscreen();
                break;
            case 5:
                DrawerItemClickListener.runPendingAction();
                break;
            case 6:
                ActionHelper.deleteLastFile();
                break;
            case 7:
                ActionHelper.showSettingsActivity();
                break;
            case 8:
                ActionHelper.showWebSettingsActivity();
                break;
            case 9:
                KeyboardListener.showWifiSettings();
                break;
            case 10:
                KeyboardListener.showDisplaySettings();
                break;
            default:
                // The default branch also catches unexpected codes. For example, 11 or -1 reloads
                // the app instead of doing nothing.
                PlatformDependentFactory.reloadApp();
                break;
        }
    }
}
