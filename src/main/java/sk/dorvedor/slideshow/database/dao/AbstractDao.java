/*
 * Base for DAOs bound to one table and a shared data source. It provides deletion by id, bulk
 * delete, id listing, a CLOUD-name id query and an any-rows check. Static helpers pack a string
 * map into "key=value;" text and parse it back. Each method borrows a pooled connection and closes
 * it with try-with-resources.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.SystemSettings;

public abstract class AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractDao.class);
    protected final DataSource ds;
    /**
     * Concatenated straight into every SQL string, so it must be a fixed table identifier supplied
     * by the subclass.
     */
    private final String tableName;

    protected AbstractDao(DataSource ds, String tableName) {
        this.ds = ds;
        this.tableName = tableName;
    }

    protected static String propertiesToString(Map<String, String> properties) {
        StringBuilder propBuilder = new StringBuilder();
        for (Map.Entry<String, String> prop : properties.entrySet()) {
            // ';' separates entries, so semicolons in values become commas, and null values are
            // written as empty. For example, {a="x;y", b=null} becomes "a=x,y;b=;". Keys are not
            // altered.
            String value = prop.getValue() != null ? prop.getValue().replace(';', ',') : "";
            propBuilder.append(prop.getKey()).append('=').append(value).append(';');
        }
        return propBuilder.toString();
    }

    public static void stringToProperties(String string, Map<String, String> properties) {
        if (string != null) {
            for (String prop : string.split(";")) {
                // Empty pieces, such as the one between ";;", are skipped.
                if (prop.length() > 0) {
                    // The text is split at the first '=', so values may contain '='. A piece with
                    // no '=' gives -1 here, and substring then throws
                    // StringIndexOutOfBoundsException.
                    int separator = prop.indexOf('=');
                    String key = prop.substring(0, separator);
                    String value = prop.substring(separator + 1);
                    // Existing keys are overwritten, and the map is not cleared first, so entries
                    // absent from the string stay.
                    properties.put(key, value);
                }
            }
        }
    }

    public void delete(long id) throws SQLException {
        delete(Collections.singletonList(id));
    }

    public void delete(List<Long> ids) throws SQLException {
        try (Connection c = ds.getConnection();
                PreparedStatement s = c.prepareStatement("DELETE FROM " + tableName + " WHERE id = ?")) {
            // One prepared statement is re-executed for each id. Only exactly one deleted row is
            // logged, so unknown ids pass silently.
            for (Long id : ids) {
                s.setLong(1, id);
                if (s.executeUpdate() == 1) {
                    LOG.info("Instance '{}' of '{}' was deleted", id, tableName);
                }
            }
        }
        // Cleared after every call, even when the list was empty or nothing matched; deleteAll
        // does not clear it.
        SystemSettings.setImportedConfigHash(null);
    }

    public void deleteAll() throws SQLException {
        try (Connection c = ds.getConnection();
                PreparedStatement s = c.prepareStatement("DELETE FROM " + tableName)) {
            int count = s.executeUpdate();
            LOG.info("{} instances of '{}' were deleted", count, tableName);
        }
    }

    public List<Long> getAllIds() throws SQLException {
        try (Connection c = ds.getConnection();
                PreparedStatement s = c.prepareStatement("SELECT id FROM " + tableName);
                ResultSet rs = s.executeQuery()) {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong("id"));
            }
            return ids;
        }
    }

    /**
     * Returns all IDs of items with names starting with CLOUD.
     */
    public List<Long> getCloudIds() throws SQLException {
        try (Connection c = ds.getConnection();
                PreparedStatement s = c.prepareStatement("SELECT id FROM " + tableName + " WHERE name LIKE 'CLOUD%'");
                ResultSet rs = s.executeQuery()) {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong("id"));
            }
            return ids;
        }
    }

    public boolean hasAny() throws SQLException {
        try (Connection c = ds.getConnection();
                PreparedStatement s = c.prepareStatement("SELECT id FROM " + tableName)) {
            // Only the first row is fetched; its existence is the answer.
            s.setMaxRows(1);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next();
            }
        }
    }
}
