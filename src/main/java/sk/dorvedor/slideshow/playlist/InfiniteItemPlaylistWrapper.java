package sk.dorvedor.slideshow.playlist;

import lombok.Getter;
import lombok.Setter;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.MusicType;

/**
 * Playlist repeating one item until it is cleared (e.g. the files of a USB drive). The length can
 * be changed while playing; it is not stored.
 */
public class InfiniteItemPlaylistWrapper extends PlaylistWrapper {

    private final Item item;
    private final MusicType music;
    @Getter
    @Setter
    private int length;

    public InfiniteItemPlaylistWrapper(final Item item, final MusicType music, final int length) {
        this.item = item;
        this.music = music;
        this.length = length;
    }

    @Override
    public NextItem getNext(final int cmd) {
        // Ignores cmd and hands out the same item at position 0 every time. The length is read
        // here, so a new length applies from the next hand-out. isFinished stays false.
        return new NextItem(item, length, 0);
    }

    @Override
    public String getName() {
        return item.getDescription();
    }

    @Override
    public MusicType getMusic() {
        return music;
    }
}
