package sk.dorvedor.slideshow.playlist;

import sk.dorvedor.slideshow.enums.MusicType;

/**
 * Playlist of a panel that has nothing scheduled; it has no items.
 */
public class EmptyPlaylistWrapper extends PlaylistWrapper {

    @Override
    public NextItem getNext(final int cmd) {
        // Never hands out an item; isFinished stays false, so this playlist does not end by
        // itself.
        return null;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public MusicType getMusic() {
        return MusicType.NONE;
    }
}
