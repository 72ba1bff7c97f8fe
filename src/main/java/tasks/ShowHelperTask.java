/*
 * Runnable that pauses or resumes YouTube playback, or clears the screen, on the stored helper,
 * chosen by mode.
 */
package tasks;

import sk.dorvedor.slideshow.gui.ShowHelperImpl;

public final class ShowHelperTask implements Runnable {
    public final ShowHelperImpl helper;
    public final int mode;

    public ShowHelperTask(ShowHelperImpl helper, int mode) {
        this.mode = mode;
        this.helper = helper;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 pause and resume; any other value clears the screen.
        switch (mode) {
            case 0:
                helper.pauseYouTube();
                return;
            case 1:
                helper.resumeYouTube();
                return;
            default:
                helper.clearScreen();
                return;
        }
    }
}
