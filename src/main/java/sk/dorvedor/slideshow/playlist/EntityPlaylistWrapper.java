package sk.dorvedor.slideshow.playlist;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Stored playlist, played in order and looped. Items and lengths are read from the database at
 * every step, so edits apply at once.
 */
public class EntityPlaylistWrapper extends PlaylistWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(EntityPlaylistWrapper.class);

    protected final Playlist playlist;
    /** Position of the item handed out last; -1 before the first one. */
    protected int position = -1;
    /**
     * Item count read at the last getNext; subclasses compare the position with it.
     */
    protected int count;

    public EntityPlaylistWrapper(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @return position of the item handed out last
     */
    public synchronized int getPosition() {
        return position;
    }

    @Override
    public synchronized NextItem getNext(final int cmd) {
        try {
            // Read on every call, so items added or removed take effect at the next step.
            count = ContentDao.getInstance().getCount(playlist.getId());
            if (count == 0) {
                return null;
            }
            // floorMod keeps the position in 0..count-1 for negative moves too: from 0 with cmd -2
            // and 5 items it gives 3, and from -1 with cmd 1 it gives 0.
            position = Math.floorMod(position + cmd, count);
            return getItemAtPosition();
        } catch (SQLException ex) {
            LOG.error("Can't get item of playlist [{}]", playlist.getId(), ex);
            // Read errors hand out no item, as an empty playlist does.
            return null;
        }
    }

    protected NextItem getItemAtPosition() throws SQLException {
        final Couple<Item, Integer> item = ContentDao.getInstance().getItem(playlist.getId(), position);
        // Null when no item is found at the position; the second value of the pair is the item
        // length.
        return item == null ? null : new NextItem(item.getFirst(), item.getSecond(), position);
    }

    @Override
    public Long getId() {
        return playlist.getId();
    }

    @Override
    public String getName() {
        return playlist.getName();
    }

    @Override
    public MusicType getMusic() {
        return playlist.getMusic();
    }

    @Override
    public String getSyncCode() {
        final String syncCode = playlist.getProperties().get("sync_code");
        // An empty sync code counts as none.
        return syncCode == null || syncCode.isEmpty() ? null : syncCode;
    }
}
