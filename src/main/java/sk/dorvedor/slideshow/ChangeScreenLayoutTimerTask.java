package sk.dorvedor.slideshow;

import java.util.TimerTask;

import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.InterruptableRunnable;

/**
 * Timer task that changes the screen layout periodically.
 */
public class ChangeScreenLayoutTimerTask extends TimerTask {

    private static final m.d.b log = m.d.c.d(ChangeScreenLayoutTimerTask.class);

    @Override
    public void run() {
        //If the layout changing should occur
        if (UserSettings.ROTATE_LAYOUT_PERIODICALLY.getBoolean()) {
            //Run the changing on UI thread from the main item thread
            PlatformDependentFactory.getMainItemThread().addToRun(new RunnableOnMainItemThread());
        }
    }

    /**
     * Scheduled only when periodic rotation is enabled; the setting is read on every timer tick,
     * so turning it off stops further layout changes without cancelling the timer.
     */
    private static class RunnableOnMainItemThread implements InterruptableRunnable {

        @Override
        public void run() {
            log.info("Changing screen layout");
            // The layout change touches views, so it has to be posted to the activity's UI thread
            // rather than run on the main item thread.
            ContextHolder.ACTIVITY.runOnUiThread(UiRunnableHolder.changeLayoutRunnable);
        }

    }
}
