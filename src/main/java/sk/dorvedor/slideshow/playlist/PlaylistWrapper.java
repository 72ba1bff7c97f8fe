package sk.dorvedor.slideshow.playlist;

import lombok.AllArgsConstructor;
import lombok.Getter;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.MusicType;

/**
 * A playlist as the item threads play it: hands out the next item on request.
 */
public abstract class PlaylistWrapper {

    /**
     * Moves in the playlist and returns the item there.
     *
     * @param cmd steps to move: 1 forward, -1 back, -2 back over an item already handed out
     * @return next item, or null if there is none
     */
    public abstract NextItem getNext(int cmd);

    public abstract String getName();

    public abstract MusicType getMusic();

    /**
     * @return database id of the playlist, or null if it is not a stored playlist
     */
    public Long getId() {
        // Stored playlists override this with their database id.
        return null;
    }

    /**
     * @return code synchronising this playlist with other devices, or null
     */
    public String getSyncCode() {
        // Only stored playlists with a non-empty sync_code property return a code.
        return null;
    }

    /**
     * @return true when the playlist has nothing more to play and the panel should go back to its
     * scheduled playlist
     */
    public boolean isFinished() {
        // Default for playlists that never end by themselves.
        return false;
    }

    /**
     * Item handed out by a playlist with its length in seconds and position in the playlist.
     */
    @Getter
    @AllArgsConstructor
    public static class NextItem {
        private final Item item;
        private final int length;
        /**
         * Always 0 for the playlists holding a single item.
         */
        private final int position;
    }
}
