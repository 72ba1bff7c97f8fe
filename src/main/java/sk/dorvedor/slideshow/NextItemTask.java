package sk.dorvedor.slideshow;

import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.userinput.ActionHelper;
import sk.dorvedor.slideshow.utils.InterruptableRunnable;

/**
 * Item-thread task of the legacy keyboard listener for F1/H/Space/DPAD_CENTER: shows the help
 * screen on the given thread (the same keys run SHOW_HELP in the key map).
 */
public class NextItemTask implements InterruptableRunnable {

    private final DisplayItemThread itemThread;

    public NextItemTask(final DisplayItemThread itemThread) {
        this.itemThread = itemThread;
    }

    @Override
    public void run() throws InterruptedException {
        ActionHelper.runHelpScreen(itemThread);
    }
}
