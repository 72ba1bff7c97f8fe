/*
 * Stores and reads scheduled RSS server messages in the rss_server_message table over JDBC,
 * keeping start and end times as epoch seconds that may be NULL. One shared instance is built by
 * setDataSource and handed out by getInstance, so setDataSource must run first or getInstance
 * returns null. Each method opens its own connection and statement and closes them through
 * try-with-resources. The writes, create and update, clear the imported config hash in
 * SystemSettings once their statements finish. The reads turn seconds back into Date objects and
 * keep NULL columns as null.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.settings.SystemSettings;

public class RssServerMessageDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(RssServerMessageDao.class);
    /**
     * Stays null until setDataSource is called, and each later call replaces it.
     */
    private static RssServerMessageDao INSTANCE;

    private RssServerMessageDao(DataSource ds) {
        super(ds, "rss_server_message");
    }

    public static RssServerMessageDao getInstance() {
        return INSTANCE;
    }

    /**
     * Set default datasource
     */
    public static void setDataSource(DataSource dataSource) {
        // References obtained earlier from getInstance keep using the data source they were built
        // with.
        INSTANCE = new RssServerMessageDao(dataSource);
    }

    /**
     * Create new database entries.
     */
    public void create(List<RssServerMessage> rssServerMessages) throws SQLException {
        // One prepared statement is reused for every message, and each insert runs on its own. An
        // exception on any message stops the loop, leaves the inserts already run in place, and
        // skips the hash reset below.
        try (
                Connection connection = ds.getConnection();
                PreparedStatement statement = connection.prepareStatement("INSERT INTO rss_server_message (title, description, start_when, end_when) VALUES (?, ?, ?, ?)")
        ) {
            for (RssServerMessage rssServerMessage : rssServerMessages) {
                statement.setString(1, rssServerMessage.getTitle());
                statement.setString(2, rssServerMessage.getDescription());
                if (rssServerMessage.getStartWhen() != null) {
                    // Integer division drops the milliseconds, so 1500 ms is stored as 1 and read
                    // back as 1000 ms.
                    statement.setLong(3, rssServerMessage.getStartWhen().getTime() / 1000);
                } else {
                    // A missing date is stored as SQL NULL, which getAllCurrent treats as an open
                    // bound.
                    statement.setNull(3, Types.BIGINT);
                }
                if (rssServerMessage.getEndWhen() != null) {
                    statement.setLong(4, rssServerMessage.getEndWhen().getTime() / 1000);
                } else {
                    statement.setNull(4, Types.BIGINT);
                }
                statement.executeUpdate();
                LOG.info("New RssServerMessage '{}' added", rssServerMessage.getTitle());
            }
        }
        // Reached only after every insert has succeeded; an empty list inserts nothing but still
        // clears the hash.
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Create new database entry.
     */
    public void create(RssServerMessage rssServerMessage) throws SQLException {
        // Wraps the single message in a list, so it gets the same insert, logging and hash reset.
        create(Collections.singletonList(rssServerMessage));
    }

    /**
     * Get all rssServerMessage from database.
     */
    public List<RssServerMessage> getAll() throws SQLException {
        List<RssServerMessage> groups;
        try (
                Connection connection = ds.getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT id, title, description, start_when, end_when FROM rss_server_message")
        ) {
            groups = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // parse time
                    long startTime = rs.getLong("start_when") * 1000L;
                    // wasNull must follow the getLong of the same column, because getLong returns
                    // 0 for NULL, and without the check a NULL would become the 1970 epoch date.
                    Date startWhen = rs.wasNull() ? null : new Date(startTime);
                    long endTime = rs.getLong("end_when") * 1000L;
                    // The same conversion as the start time, applied to end_when.
                    Date endWhen = rs.wasNull() ? null : new Date(endTime);
                    // create server message
                    groups.add(new RssServerMessage(rs.getLong("id"), rs.getString("title"), rs.getString("description"), startWhen, endWhen));
                }
            }
        }
        return groups;
    }

    /**
     * Get current rssServerMessage from database.
     */
    public List<RssServerMessage> getAllCurrent() throws SQLException {
        List<RssServerMessage> groups;
        final String sql
                = "SELECT id, title, description, start_when, end_when FROM rss_server_message "
                + "WHERE (start_when IS NULL OR start_when < ?) AND (end_when IS NULL OR end_when > ?)";
        try (
                Connection connection = ds.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            // times are stored in seconds
            long now = System.currentTimeMillis() / 1000;
            // Both placeholders get the same value, so both bounds are checked against one
            // instant.
            statement.setLong(1, now);
            statement.setLong(2, now);
            groups = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // parse time
                    long startTime = rs.getLong("start_when") * 1000L;
                    Date startWhen = rs.wasNull() ? null : new Date(startTime);
                    long endTime = rs.getLong("end_when") * 1000L;
                    Date endWhen = rs.wasNull() ? null : new Date(endTime);
                    // create server message
                    groups.add(new RssServerMessage(rs.getLong("id"), rs.getString("title"), rs.getString("description"), startWhen, endWhen));
                }
            }
        }
        return groups;
    }

    /**
     * Get entity by id.
     */
    public RssServerMessage getById(long id) throws SQLException {
        try (
                Connection connection = ds.getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT id, title, description, start_when, end_when FROM rss_server_message WHERE id = ?")
        ) {
            statement.setLong(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first matching row is read; when there is none, the method falls
                // through to return null.
                if (rs.next()) {
                    // parse time
                    long startTime = rs.getLong("start_when") * 1000L;
                    // getLong returns 0 for NULL, so wasNull keeps an unset start as null instead
                    // of the epoch.
                    Date startWhen = rs.wasNull() ? null : new Date(startTime);
                    long endTime = rs.getLong("end_when") * 1000L;
                    Date endWhen = rs.wasNull() ? null : new Date(endTime);
                    // create server message
                    return new RssServerMessage(rs.getLong("id"), rs.getString("title"), rs.getString("description"), startWhen, endWhen);
                }
            }
        }
        return null;
    }

    /**
     * Update entity in database
     */
    public void update(RssServerMessage rssServerMessage) throws SQLException {
        try (
                Connection connection = ds.getConnection();
                PreparedStatement statement = connection.prepareStatement("UPDATE rss_server_message SET title = ?, description = ?, start_when = ?, end_when = ? WHERE id = ?")
        ) {
            statement.setString(1, rssServerMessage.getTitle());
            statement.setString(2, rssServerMessage.getDescription());
            if (rssServerMessage.getStartWhen() != null) {
                // The same seconds conversion as in create, so dates written by either method read
                // back alike.
                statement.setLong(3, rssServerMessage.getStartWhen().getTime() / 1000);
            } else {
                statement.setNull(3, Types.BIGINT);
            }
            if (rssServerMessage.getEndWhen() != null) {
                statement.setLong(4, rssServerMessage.getEndWhen().getTime() / 1000);
            } else {
                statement.setNull(4, Types.BIGINT);
            }
            // If no row has this id, executeUpdate changes nothing and raises no error, but the
            // edit is still logged and the hash still cleared.
            statement.setLong(5, rssServerMessage.getId());
            statement.executeUpdate();
            LOG.info("Edited RssServerMessage '{}'", rssServerMessage.getTitle());
        }
        // As in create, this runs only when the update did not throw.
        SystemSettings.setImportedConfigHash(null);
    }
}
