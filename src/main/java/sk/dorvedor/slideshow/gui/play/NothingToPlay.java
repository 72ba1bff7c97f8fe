package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;

/**
 * Placeholder that only waits for its length: when there is nothing to play or an item can't be
 * resolved. It either clears the panel or leaves the last content on it.
 */
public class NothingToPlay extends ToPlay {

    private final boolean clearScreen;

    public NothingToPlay() {
        // By default the last content stays on the panel.
        this(false);
    }

    /**
     * @param clearScreen true to clear the panel while waiting
     */
    public NothingToPlay(final boolean clearScreen) {
        this.clearScreen = clearScreen;
        // A fixed file name, so the placeholder has a name like real items.
        setFileName("Nothing");
    }

    @Override
    public void play(final ShowHelper showHelper) {
        // Without clearScreen nothing is called, so the previous content stays while the length
        // runs out.
        if (clearScreen) {
            showHelper.clearScreen();
        }
    }
}
