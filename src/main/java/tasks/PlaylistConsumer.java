/*
 * Consumer that forwards each received play id to interruptIfPlayId on the stored panel's item
 * thread.
 */
package tasks;

import sk.dorvedor.slideshow.gui.PlaylistPanel;
import sk.dorvedor.slideshow.utils.Consumer;

public final class PlaylistConsumer implements Consumer {
    public final PlaylistPanel panel;
    public final int mode;

    public PlaylistConsumer(PlaylistPanel panel, int mode) {
        this.mode = mode;
        this.panel = panel;
    }

    @Override
    public final void accept(Object value) {
        // Every mode makes the same call; the value must be an Integer or the cast throws
        // ClassCastException.
        switch (mode) {
            case 0:
                // The item thread is looked up on each call, not cached, so whichever thread the
                // panel holds at that moment receives it.
                panel.getItemThread().interruptIfPlayId((Integer) value);
                return;
            case 1:
                panel.getItemThread().interruptIfPlayId((Integer) value);
                return;
            default:
                panel.getItemThread().interruptIfPlayId((Integer) value);
                return;
        }
    }
}
