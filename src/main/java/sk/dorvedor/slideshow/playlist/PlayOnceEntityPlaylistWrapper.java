package sk.dorvedor.slideshow.playlist;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.ItemType;

/**
 * Stored playlist with the action PLAY_ONCE: every item is played once, an alphabetical item
 * until all its files were shown, and then the playlist is finished.
 */
public class PlayOnceEntityPlaylistWrapper extends EntityPlaylistWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(PlayOnceEntityPlaylistWrapper.class);

    /**
     * Item handed out last; null after an empty playlist or a read error.
     */
    private NextItem current;
    private boolean finishedItem;
    private boolean finished;

    public PlayOnceEntityPlaylistWrapper(final Playlist playlist) {
        super(playlist);
    }

    /**
     * Marks that the alphabetical item handed out last has shown all its files.
     */
    public synchronized void setFinishedItem() {
        finishedItem = true;
        checkFinished();
    }

    @Override
    public synchronized NextItem getNext(final int cmd) {
        // Only forward moves stay on an alphabetical item whose files are not all shown; moving
        // back or by 0 always leaves it.
        if (cmd > 0 && current != null && current.getItem().getType() == ItemType.ALPHABETICALLY && !finishedItem) {
            // Stays on the alphabetical item so that it shows its next file
            try {
                // Re-reads the same position without moving.
                current = getItemAtPosition();
            } catch (SQLException ex) {
                LOG.error("Can't get item of playlist [{}]", playlist.getId(), ex);
                current = null;
            }
        } else {
            current = super.getNext(cmd);
            // A newly reached item has not yet shown all its files.
            finishedItem = false;
        }
        checkFinished();
        return current;
    }

    private void checkFinished() {
        // finished is only ever set, never cleared; handing out no item ends the playlist.
        if (current == null) {
            finished = true;
        } else if (position == count - 1
                && (current.getItem().getType() != ItemType.ALPHABETICALLY || finishedItem)) {
            // On the last position a plain item ends the playlist at once, but an alphabetical one
            // only after setFinishedItem.
            finished = true;
        }
    }

    @Override
    public synchronized boolean isFinished() {
        return finished;
    }
}
