package sk.dorvedor.slideshow;

import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.userinput.ActionHelper;
import sk.dorvedor.slideshow.utils.InterruptableRunnable;

/**
 * Item-thread task of the legacy keyboard listener for I/NOTIFICATION: shows the device
 * information screen on the given thread (the same keys run SHOW_INFO in the key map).
 */
public class PreviousItemTask implements InterruptableRunnable {

    private final DisplayItemThread itemThread;

    public PreviousItemTask(final DisplayItemThread itemThread) {
        this.itemThread = itemThread;
    }

    @Override
    public void run() throws InterruptedException {
        ActionHelper.runInfoScreen(itemThread);
    }
}
