/*
 * Stores media items in the item table and maps them to and from Item objects, using one shared
 * instance created by setDataSource. Writes bind fields through mapItemToStatement and reads
 * rebuild items through mapResultSetToItem, so both sides agree on column order and on how
 * properties are stored as text. Deleting an item also removes the playlists linked to it and
 * those playlists' content rows. Each write that opens its own connection ends by setting the
 * imported config hash to null; create with a caller-supplied connection does not.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * DB access for items
 */
public class ItemDao extends AbstractDao {

    /**
     * Null until setDataSource runs, and replaced on every later call.
     */
    private static ItemDao INSTANCE;
    private static final Logger LOG = LoggerFactory.getLogger(ItemDao.class);

    private ItemDao(DataSource ds) {
        super(ds, "item");
    }

    /**
     * @return Singleton instance
     */
    public static ItemDao getInstance() {
        return INSTANCE;
    }

    /**
     * Binds parameters 1 to 4 in the order file_name, type, description, properties; the insert
     * and the update both rely on this order. The type is stored as its numeric id. Properties
     * that are null or empty are written as SQL NULL instead of an encoded string.
     */
    private void mapItemToStatement(Item item, PreparedStatement statement) throws SQLException {
        statement.setString(1, item.getFileName());
        statement.setInt(2, item.getType().getId());
        statement.setString(3, item.getDescription());
        if (item.getProperties() != null && !item.getProperties().isEmpty()) {
            statement.setString(4, propertiesToString(item.getProperties()));
        } else {
            statement.setNull(4, Types.VARCHAR);
        }
    }

    /**
     * Sets data source and creates instance
     *
     * @param ds
     */
    public static void setDataSource(DataSource ds) {
        INSTANCE = new ItemDao(ds);
    }

    /**
     * Creates item
     *
     * @param item
     */
    public long create(Item item) throws SQLException {
        // Owns and closes the connection, and resets the imported config hash only after the
        // insert has returned its id.
        try (Connection conn = ds.getConnection()) {
            long id = create(item, conn);
            SystemSettings.setImportedConfigHash(null);
            return id;
        }
    }

    /**
     * Create item, but uses a supplied db connection
     *
     * @param item
     * @param conn
     */
    public long create(Item item, Connection conn) throws SQLException {
        // Uses the caller's connection without closing it and does not reset the config hash,
        // leaving both to the caller. The new id is read from the keys generated by the insert.
        try (PreparedStatement statement = conn.prepareStatement("INSERT INTO item (file_name, type, description, properties) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            mapItemToStatement(item, statement);

            statement.executeUpdate();
            try (ResultSet rs = statement.getGeneratedKeys()) {
                rs.next();
                long generatedId = rs.getLong(1);
                LOG.info("New item '{}' added", item.getDescription());
                return generatedId;
            }
        }
    }

    @Override
    public void delete(List<Long> ids) throws SQLException {
        // All three statements are prepared once and re-bound for each id.
        try (Connection conn = ds.getConnection();
                PreparedStatement removeFromPlaylists = conn.prepareStatement(
                        "DELETE FROM content WHERE playlist IN (SELECT id FROM playlist WHERE linked_item_id = ?)");
                PreparedStatement removeLinked = conn.prepareStatement("DELETE FROM playlist WHERE linked_item_id = ?");
                PreparedStatement statement = conn.prepareStatement("DELETE FROM item WHERE id = ?")) {

            // For each id, content rows of linked playlists are deleted first, then the playlists,
            // then the item, so content is gone before its playlist and each playlist before the
            // item it links to.
            for (Long id : ids) {
                // Remove content of playlists linked to the item
                removeFromPlaylists.setLong(1, id);
                removeFromPlaylists.executeUpdate();
                // Remove playlists linked to the item
                removeLinked.setLong(1, id);
                removeLinked.executeUpdate();

                statement.setLong(1, id);
                int count = statement.executeUpdate();
                // An id with no matching item is passed over without a log line or an error, even
                // though its linked deletes still ran.
                if (count == 1) {
                    LOG.info("Instance '{}' of 'item' was deleted", id);
                }
            }
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * @param id
     * @return Get item by its id
     */
    public Item get(Long id) throws SQLException {
        // A null id is rejected before any connection is opened, while an id with no row gives
        // null.
        if (id == null) {
            throw new IllegalArgumentException("item id is null");
        }
        try (Connection conn = ds.getConnection();
                PreparedStatement statement = conn.prepareStatement(
                        "SELECT id, file_name, type, description, properties FROM item WHERE id = ?")) {
            statement.setLong(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToItem(rs);
                }
            }
        }
        return null;
    }

    /**
     * Items come back sorted by description.
     */
    public List<Item> getAll() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement statement = conn.prepareStatement(
                        "SELECT id, file_name, type, description, properties FROM item ORDER BY description")) {
            try (ResultSet rs = statement.executeQuery()) {
                List<Item> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapResultSetToItem(rs));
                }
                return result;
            }
        }
    }

    /**
     * Returns all items with the types
     *
     * @param type1 First type of wanted item
     * @param type2 Second type of wanted item
     * @param type3 Third type of wanted item
     * @param type4 Fourth type of wanted item
     */
    public List<Item> getByTypes(int type1, int type2, int type3, int type4) throws SQLException {
        // All four parameters are always bound, so a caller wanting fewer types can repeat a
        // value. For example, types 1, 2, 2, 2 match items of type 1 or 2.
        try (Connection conn = ds.getConnection();
                PreparedStatement statement = conn.prepareStatement("SELECT id, file_name, type, description, properties FROM item WHERE type IN (?, ?, ?, ?) ORDER BY description")) {
            statement.setInt(1, type1);
            statement.setInt(2, type2);
            statement.setInt(3, type3);
            statement.setInt(4, type4);
            try (ResultSet rs = statement.executeQuery()) {
                List<Item> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapResultSetToItem(rs));
                }
                return result;
            }
        }
    }

    /**
     * @return IDs of items that appears to be cloud items - descriptions begin
     * with 'CLOUD '
     */
    @Override
    public List<Long> getCloudIds() throws SQLException {
        // The pattern needs the literal text 'CLOUD ' with its trailing space, followed by
        // anything. So 'CLOUD photos' matches, while 'CLOUDY' does not.
        try (Connection conn = ds.getConnection();
                PreparedStatement statement = conn.prepareStatement("SELECT id FROM item WHERE description LIKE 'CLOUD %'");
                ResultSet rs = statement.executeQuery()) {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong("id"));
            }
            return ids;
        }
    }

    public Item mapResultSetToItem(ResultSet rs) throws SQLException {
        // The type column holds the numeric id that ItemType.getType turns back into an enum
        // value.
        Item item = new Item(rs.getLong("id"), rs.getString("file_name"), ItemType.getType(rs.getInt("type")), rs.getString("description"));
        // A fresh empty map is attached first and then filled in place from the stored string, so
        // the item's properties come back as a map even when the column is NULL.
        item.setProperties(new HashMap<>());
        stringToProperties(rs.getString("properties"), item.getProperties());
        return item;
    }

    /**
     * Updates item in the db
     *
     * @param item
     */
    public void update(Item item) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement statement = conn.prepareStatement("UPDATE item SET file_name = ?, type = ?, description = ?, properties = ? WHERE id = ?")) {
            mapItemToStatement(item, statement);
            // The id takes parameter 5, after the four fields bound by mapItemToStatement. An id
            // with no row updates nothing, yet the log line and hash reset still run.
            statement.setLong(5, item.getId());
            statement.executeUpdate();
            LOG.info("Edited item '{}'", item.getDescription());
        }
        SystemSettings.setImportedConfigHash(null);
    }
}
