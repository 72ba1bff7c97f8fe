package sk.dorvedor.slideshow.playlist;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.MusicType;

/**
 * Playlist playing one item once (a file or message shown on request); then it is finished and
 * the panel goes back to its scheduled playlist.
 */
public class SingleItemPlaylistWrapper extends PlaylistWrapper {

    private final Item item;
    private final int length;
    private final MusicType music;
    /**
     * Set by the first getNext and never cleared.
     */
    private boolean handedOut;

    /**
     * @param length length of the item in seconds
     */
    public SingleItemPlaylistWrapper(final Item item, final int length, final MusicType music) {
        this.item = item;
        this.length = length;
        this.music = music;
    }

    @Override
    public synchronized NextItem getNext(final int cmd) {
        // cmd is ignored. isFinished turns true as soon as the item is handed out, and later calls
        // hand out the same item again.
        handedOut = true;
        return new NextItem(item, length, 0);
    }

    @Override
    public synchronized boolean isFinished() {
        return handedOut;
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
