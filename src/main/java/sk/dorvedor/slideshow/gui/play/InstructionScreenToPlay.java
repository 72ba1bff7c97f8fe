package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;

/**
 * Introduction screen with set-up instructions, shown when there is no content to play.
 */
public class InstructionScreenToPlay extends ToPlay {

    @Override
    public void play(final ShowHelper showHelper) {
        // Uses neither the item's content nor its playId.
        showHelper.showInstructionScreen();
    }
}
