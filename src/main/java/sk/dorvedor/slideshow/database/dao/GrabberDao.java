/*
 * Reads and writes grabber records in the grabber_data table through one shared instance built
 * from a DataSource. setDataSource must run before getInstance returns anything but null. Each
 * method opens its own connection from the data source and closes it with try-with-resources. The
 * two write paths, create and update, end by setting the imported config hash to null, while reads
 * leave it untouched.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * DB access for grabber settings
 */
public class GrabberDao extends AbstractDao {

    /**
     * Replaced on every setDataSource call and null until the first one.
     */
    private static GrabberDao INSTANCE;
    private static final Logger LOG = LoggerFactory.getLogger(GrabberDao.class);

    private GrabberDao(DataSource ds) {
        super(ds, "grabber_data");
    }

    /**
     * @return Singleton instance
     */
    public static GrabberDao getInstance() {
        return INSTANCE;
    }

    /**
     * Sets data source and creates instance
     *
     * @param ds
     */
    public static void setDataSource(DataSource ds) {
        // Each call builds a new instance, so a caller holding the one from an earlier getInstance
        // keeps the previous data source.
        INSTANCE = new GrabberDao(ds);
    }

    /**
     * Creates multiple grabbers at once
     *
     * @param grabbers
     */
    public void create(List<GrabberData> grabbers) throws SQLException {
        // One statement is prepared and then re-bound for each grabber, and each row is inserted
        // by its own executeUpdate. The id column is left out of the insert. An empty list inserts
        // nothing but still resets the config hash.
        try (Connection conn = ds.getConnection();
                PreparedStatement statement = conn.prepareStatement("INSERT INTO grabber_data (url, file_name, clear_folder) VALUES (?, ?, ?)")) {
            for (GrabberData data : grabbers) {
                statement.setString(1, data.getUrl());
                statement.setString(2, data.getFileName());
                statement.setBoolean(3, data.isClearFolder());
                statement.executeUpdate();
                LOG.info("New grabber data '{}' added", data.getFileName());
            }
        }
        // Runs only after the try block completes, so if any insert throws, the hash keeps its old
        // value.
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Creates grabber
     *
     * @param grabber
     */
    public void create(GrabberData grabber) throws SQLException {
        // Delegates to the list version, so a single insert gets the same statement, logging and
        // hash reset.
        create(Collections.singletonList(grabber));
    }

    /**
     * @return All grabbers from the db
     */
    public List<GrabberData> getAll() throws SQLException {
        // Rows come back in whatever order the database yields, since the query has no ORDER BY.
        try (Connection conn = ds.getConnection();
                PreparedStatement statement = conn.prepareStatement("SELECT id, url, file_name, clear_folder FROM grabber_data");
                ResultSet rs = statement.executeQuery()) {
            List<GrabberData> result = new ArrayList<>();
            while (rs.next()) {
                result.add(new GrabberData(rs.getLong("id"), rs.getString("url"), rs.getString("file_name"), rs.getBoolean("clear_folder")));
            }
            return result;
        }
    }

    /**
     * @param id
     * @return Get grabber data by its id
     */
    public GrabberData getById(long id) throws SQLException {
        // Returns the first matching row, or null when no row has that id.
        try (Connection conn = ds.getConnection();
                PreparedStatement statement = conn.prepareStatement("SELECT id, url, file_name, clear_folder FROM grabber_data WHERE id = ?")) {
            statement.setLong(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return new GrabberData(rs.getLong("id"), rs.getString("url"), rs.getString("file_name"), rs.getBoolean("clear_folder"));
                }
            }
        }
        return null;
    }

    /**
     * Updates grabber data in the db
     *
     * @param grabber
     */
    public void update(GrabberData grabber) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement statement = conn.prepareStatement("UPDATE grabber_data SET url = ?, file_name = ?, clear_folder = ? WHERE id = ?")) {
            statement.setString(1, grabber.getUrl());
            statement.setString(2, grabber.getFileName());
            statement.setBoolean(3, grabber.isClearFolder());
            // The id is bound last, to the WHERE clause. If no row has that id, the update changes
            // nothing and raises no error, yet the log line and hash reset still run.
            statement.setLong(4, grabber.getId());
            statement.executeUpdate();
            LOG.info("Edited grabber data '{}'", grabber.getFileName());
        }
        SystemSettings.setImportedConfigHash(null);
    }
}
