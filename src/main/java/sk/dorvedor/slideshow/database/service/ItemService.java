package sk.dorvedor.slideshow.database.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Operations on items that span several tables.
 */
public class ItemService {

    /**
     * Display length in seconds of the item in its linked playlist.
     */
    private static final int DEFAULT_LENGTH = 10;
    private static final Logger LOG = LoggerFactory.getLogger(ItemService.class);
    /**
     * Null until setDataSource is called.
     */
    private static ItemService INSTANCE;

    private final DataSource ds;

    private ItemService(final DataSource ds) {
        this.ds = ds;
    }

    public static ItemService getInstance() {
        return INSTANCE;
    }

    public static void setDataSource(final DataSource ds) {
        INSTANCE = new ItemService(ds);
    }

    /**
     * Creates the item together with its linked playlist (named like the item, holding just the
     * item at position 0), all in one transaction. The new id is stored in the item.
     *
     * @return id of the item and id of its linked playlist
     */
    public Couple<Long, Long> createItem(final Item item) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            conn.setAutoCommit(false);
            try {
                final long itemId = ItemDao.getInstance().create(item, conn);
                final Playlist playlist = new Playlist(null, MusicType.VIDEO, item.getDescription(),
                        PlaylistAction.LOOP_INDEFINITELY);
                playlist.setLinkedItemId(itemId);
                final long playlistId = PlaylistDao.getInstance().create(playlist, conn);
                ContentDao.getInstance().updatePlaylist(playlistId,
                        Collections.singletonList(new Couple<>(itemId, DEFAULT_LENGTH)), conn);
                conn.commit();
                item.setId(itemId);
                LOG.debug("Item {} created with linked playlist {}", itemId, playlistId);
                SystemSettings.setImportedConfigHash(null);
                return new Couple<>(itemId, playlistId);
            } catch (SQLException | RuntimeException ex) {
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }
}
