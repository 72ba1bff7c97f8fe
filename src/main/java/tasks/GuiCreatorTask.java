/*
 * Runnable that unmutes or mutes everything handled by the stored GuiCreator, chosen by mode.
 */
package tasks;

import sk.dorvedor.slideshow.gui.GuiCreator;

public final class GuiCreatorTask implements Runnable {
    public final GuiCreator creator;
    public final int mode;

    public GuiCreatorTask(GuiCreator creator, int mode) {
        this.mode = mode;
        this.creator = creator;
    }

    @Override
    public final void run() {
        // Mode 0 unmutes; any other value mutes.
        switch (mode) {
            case 0:
                GuiCreator.unMuteAll(creator);
                return;
            default:
                GuiCreator.muteAll(creator);
                return;
        }
    }
}
