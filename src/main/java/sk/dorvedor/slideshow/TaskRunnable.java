package sk.dorvedor.slideshow;

import sk.dorvedor.slideshow.userinput.ActionHelper;
import sk.dorvedor.slideshow.utils.InterruptableRunnable;

/**
 * Runs a full-screen task on an item thread: fullscreen is switched on before the task and off
 * after it, also when it fails or is interrupted.
 */
public class TaskRunnable implements InterruptableRunnable {

    private final InterruptableRunnable task;

    public TaskRunnable(final InterruptableRunnable task) {
        this.task = task;
    }

    @Override
    public void run() throws InterruptedException {
        ContextHolder.ACTIVITY.runOnUiThread(ActionHelper::enterFullscreen);
        try {
            task.run();
        } finally {
            ContextHolder.ACTIVITY.runOnUiThread(ActionHelper::exitFullscreen);
        }
    }
}
