package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * DAO for playlist content.
 *
 */
public class ContentDao extends AbstractDao {
    private static final Logger LOG = LoggerFactory.getLogger(ContentDao.class);
    private static ContentDao INSTANCE;
    
    private ContentDao(DataSource ds) {
        super(ds, "content");
    }
    
    public static ContentDao getInstance() {
        return INSTANCE;
    }
    
    /**
     * Each call replaces the shared instance. getInstance returns null until this has been called.
     */
    public static void setDataSource(DataSource ds) {
        INSTANCE = new ContentDao(ds);
    }
    
    /**
     * Find content item ID and length for given playlist and position.
     * @param playlistId Playlist ID
     * @param position Position of an item.
     * @return Couple of item ID and its length, or null if not found.
     * @throws SQLException
     */
    public Couple<Long, Integer> get(Long playlistId, int position) throws SQLException {
        // playlistId is boxed, and setLong would fail on unboxing a null. This gives a clear
        // message instead.
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection con = ds.getConnection();
                PreparedStatement pstmt = con.prepareStatement(
                 "SELECT item, length FROM content WHERE playlist = ? AND position = ?")) {
            pstmt.setLong(1, playlistId);
            pstmt.setInt(2, position);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    Couple<Long, Integer> item = new Couple<>(rs.getLong("item"), rs.getInt("length"));
                    // A second row means duplicate positions. Only the first row is returned, and
                    // which row comes first is up to the database because there is no ORDER BY.
                    if (rs.next()) {
                        LOG.error("There is more than one item for playlist '{}' and position '{}'", playlistId, position);
                    }
                    return item;
                }
                return null;
            }
        }
    }

    /**
     * Get all items (without playlist context data) for given playlist.
     * @param playlistId Playlist ID
     * @return List of {@link Item}
     * @throws SQLException
     */
    public List<Item> getAllItems(Long  playlistId) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection con = ds.getConnection();
                PreparedStatement pstmt = con.prepareStatement(
                        "SELECT id, file_name, type FROM item INNER JOIN content ON item.id = content.item WHERE content.playlist = ?")) {
            pstmt.setLong(1, playlistId);
            List<Item> items = new ArrayList<>();
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // This query selects no description, so it is passed as null. There is no
                    // ORDER BY, so the row order is not defined.
                    Item item = new Item(rs.getLong("id"), rs.getString("file_name"), ItemType.getType(rs.getInt("type")), null);
                    items.add(item);
                }
            }
            return items;
        }
    }
    
    /**
     * Get all items of a playlist and their content info sorted by position.
     * @param playlistId Playlist ID
     * @return List of {@link Item} and dislay times
     * @throws SQLException
     */
    public List<Couple<Item, Integer>> getAllItemsSorted(Long playlistId) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection con = ds.getConnection();
                PreparedStatement pstmt = con.prepareStatement(
                        "SELECT id, file_name, type, description, length, properties FROM item " +
                                "INNER JOIN content ON item.id = content.item WHERE content.playlist = ? " +
                                "ORDER BY content.position")) {
            pstmt.setLong(1, playlistId);
            List<Couple<Item, Integer>> items = new ArrayList<>();
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Item item = new Item(rs.getLong("id"), rs.getString("file_name"),
                            ItemType.getType(rs.getInt("type")), rs.getString("description"));
                    // stringToProperties fills the map it is given, so the map has to exist first.
                    item.setProperties(new HashMap<>());
                    stringToProperties(rs.getString("properties"), item.getProperties());
                    items.add(new Couple<>(item, rs.getInt("length")));
                }
            }
            return items;
        }
    }
    
    /**
     * Return count of items in such playlist.
     * @param playlistId Playlist ID
     * @return Number of items, 0 if none
     * @throws SQLException
     */
    public int getCount(Long playlistId) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection con = ds.getConnection();
                PreparedStatement pstmt = con.prepareStatement("SELECT count(*) FROM content WHERE playlist = ?")) {
            pstmt.setLong(1, playlistId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // count(*) always yields one row. The label read here must match the column
                    // label the database reports.
                    int count = rs.getInt("count(*)");
                    return count;
                }
                return 0;
            }
        }
    }
    
    /**
     * Get item content for a playlist directly.
     * @param playlistId Playlist ID
     * @param position Position of an item.
     * @return Couple of item and its length, or null if not found.
     * @throws SQLException
     */
    public Couple<Item, Integer> getItem(Long playlistId, int position) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection con = ds.getConnection();
                PreparedStatement pstmt = con.prepareStatement(
                 "SELECT id, file_name, type, description, length, properties" +
                         " FROM item INNER JOIN content ON item.id = content.item" +
                         " WHERE content.playlist = ? AND content.position = ?")) {
            pstmt.setLong(1, playlistId);
            pstmt.setInt(2, position);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    Item item = ItemDao.getInstance().mapResultSetToItem(rs);
                    Couple<Item, Integer> result = new Couple<>(item, rs.getInt("length"));
                    // Duplicate positions are logged the same way as in get, and the first row
                    // wins.
                    if (rs.next()) {
                        LOG.error("There is more than one item for playlist '{}' and position '{}'", playlistId, position);
                    }
                    return result;
                }
                return null;
            }
        }
    }
    
    /**
     * Get just the content length.
     * @param playlistId Playlist ID
     * @param position Current position
     * @return length
     * @throws SQLException
     */
    public int getLength(Long playlistId, int position) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection con = ds.getConnection();
                PreparedStatement pstmt = con.prepareStatement(
                        "SELECT length FROM content WHERE playlist = ? AND position = ?")) {
            pstmt.setLong(1, playlistId);
            pstmt.setInt(2, position);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // Unlike get and getItem, a missing row throws here instead of returning null.
                    return rs.getInt(1);
                }
                throw new IllegalArgumentException("Content for playlist [" + playlistId + "] and position [" + position + "]not found");
            }
        }
    }
    
    /**
     * Update content length of item in playlist.
     * @param playlistId Playlist ID.
     * @param position Position of an item.
     * @param length New content length.
     * @throws SQLException
     */
    public void updateLength(Long playlistId, int position, int length) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection con = ds.getConnection();
                PreparedStatement pstmt = con.prepareStatement(
                    "UPDATE content SET length = ? WHERE playlist = ? AND position = ?")) {
            pstmt.setInt(1, length);
            pstmt.setLong(2, playlistId);
            pstmt.setInt(3, position);
            pstmt.executeUpdate();
            // This is logged even when no row matched, because the update count is ignored.
            LOG.info("Length for playlist [{}] and position [{}] updated", playlistId, position);
        }
        // Clearing the imported config hash marks the stored content as changed. This line is
        // reached only when the update returned without an exception.
        SystemSettings.setImportedConfigHash(null);
    }
    
    /**
     * Update items in a playlist.
     * @param playlistId Playlist ID
     * @param items List of item IDs and their display lengths.
     * @throws SQLException
     */
    public void updatePlaylist(Long playlistId, List<Couple<Long, Integer>> items) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection con = ds.getConnection()) {
            // With auto-commit off, the delete and all the inserts commit together, so readers
            // never see a playlist that was only half rewritten.
            boolean autoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            try {
                updatePlaylist(playlistId, items, con);
                con.commit();
            } catch (SQLException | RuntimeException e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(autoCommit);
            }
            // The hash is cleared only after a successful commit. If the update throws, the commit
            // and this line are both skipped.
            SystemSettings.setImportedConfigHash(null);
        }
    }
    
    /**
     * Replaces the whole playlist and renumbers the items by list order. It never commits or
     * closes the connection; the caller owns the transaction. An empty list leaves the playlist
     * empty. playlistId is not checked here, and a null id or a null length fails on unboxing.
     */
    public void updatePlaylist(Long playlistId, List<Couple<Long, Integer>> items, Connection con) throws SQLException {
        try (PreparedStatement pstmt = con.prepareStatement(
                "DELETE FROM content WHERE playlist = ?")) {
            try (PreparedStatement pstmt2 = con.prepareStatement(
                    "INSERT INTO content (playlist, item, position, length) VALUES (?, ?, ?, ?)")) {
                pstmt.setLong(1, playlistId);
                pstmt.executeUpdate();
                // Positions are always contiguous from zero, so three items get positions 0, 1 and
                // 2. A duplicate item ID gets its own position.
                int position = 0;
                for (Couple<Long, Integer> item : items) {
                    pstmt2.setLong(1, playlistId);
                    pstmt2.setLong(2, item.getFirst());
                    pstmt2.setInt(3, position);
                    pstmt2.setInt(4, item.getSecond());
                    pstmt2.executeUpdate();
                    position++;
                }
                LOG.info("Content for playlist [{}] updated", playlistId);
            }
        }
    }
}
