/*
 * A timer task that, while the ROTATE_LAYOUT_PERIODICALLY setting is on, queues a runnable on the
 * main item thread, and that runnable posts the screen layout rotation to the UI thread. The
 * setting is read on every run, so switching it off stops rotations without cancelling the timer.
 */
package sk.dorvedor.slideshow;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.InterruptableRunnable;

/**
 * Timed TimerTask which changes screen layout.
 */
public class RotateScreenLayoutTimerTask extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(RotateScreenLayoutTimerTask.class);

    @Override
    public void run() {
        if (!UserSettings.ROTATE_LAYOUT_PERIODICALLY.getBoolean()) {
            return;
        }
        final DisplayItemThread mainItemThread = PlatformDependentFactory.getMainItemThread();
        // The rotation is queued on the main item thread instead of running on the timer's thread.
        mainItemThread.addToRun(new RunnableOnMainItemThread());
    }

    static class RunnableOnMainItemThread implements InterruptableRunnable {

        /**
         * Private, so only the enclosing task creates these runnables.
         */
        private RunnableOnMainItemThread() {
        }

        /**
         * Rotates screen layout (to be called on UI thread)
         */
        public static void rotateScreen() {
            ContextHolder.ACTIVITY.rotateScreenLayout();
        }

        @Override
        public void run() {
            LOG.info("Changing screen layout");
            // This runs on the main item thread but hands the rotation to the UI thread, where
            // rotateScreen is documented to run.
            ContextHolder.ACTIVITY.runOnUiThread(RotateScreenLayoutTimerTask.RunnableOnMainItemThread::rotateScreen);
        }
    }
}
