package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * DB access for users of the web interface and FTP (table user).
 */
public class AccessUserDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(AccessUserDao.class);
    /**
     * Column list shared by every read. mapRsToUser reads these columns by name.
     */
    private static final String SELECT = "SELECT id, name, username, password, homeDir, role FROM user";
    /**
     * Null until setDataSource is called.
     */
    private static AccessUserDao INSTANCE;

    private AccessUserDao(final DataSource ds) {
        super(ds, "user");
    }

    public static AccessUserDao getInstance() {
        return INSTANCE;
    }

    /**
     * Each call replaces the instance. Anyone still holding the old instance keeps using the old
     * data source.
     */
    public static void setDataSource(final DataSource ds) {
        INSTANCE = new AccessUserDao(ds);
    }

    private static AccessUser mapRsToUser(final ResultSet rs) throws SQLException {
        final AccessUser user = new AccessUser(rs.getString("name"), rs.getString("username"),
                rs.getString("password"), UserRole.valueOf(rs.getString("role")));
        user.setId(rs.getLong("id"));
        user.setHomeDir(rs.getString("homeDir"));
        return user;
    }

    /**
     * Fills parameters 1 to 5 in the column order of INSERT and UPDATE.
     */
    private static void mapUserToStatement(final PreparedStatement ps, final AccessUser user) throws SQLException {
        ps.setString(1, user.getName());
        ps.setString(2, user.getUsername());
        ps.setString(3, user.getPassword());
        ps.setString(4, user.getHomeDir());
        // Stored by constant name, which mapRsToUser reads back with valueOf. A null role throws
        // here.
        ps.setString(5, user.getRole().name());
    }

    /**
     * Creates the user and stores the generated id in it.
     *
     * @return id of the new user
     */
    public long create(final AccessUser user) throws SQLException {
        // The list variant writes the generated id into the given object, which is read back here.
        create(Collections.singletonList(user));
        return user.getId();
    }

    /**
     * Creates the users and stores the generated ids in them.
     */
    public void create(final List<AccessUser> users) throws SQLException {
        // One connection and statement serve all users. No commit or rollback is issued here, so a
        // failure part way keeps what the connection already committed.
        try (Connection c = ds.getConnection();
                PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO user (name, username, password, homeDir, role) VALUES (?, ?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
            for (AccessUser user : users) {
                mapUserToStatement(ps, user);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    // One generated key is expected per insert. It goes back into the caller's
                    // object.
                    rs.next();
                    user.setId(rs.getLong(1));
                }
                LOG.info("New user '{}' added", user.getUsername());
            }
        }
        // Reached only when every insert succeeded. An exception skips resetting the imported
        // configuration hash.
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * @return user with the id, or null
     */
    public AccessUser get(final long id) throws SQLException {
        try (Connection c = ds.getConnection();
                PreparedStatement ps = c.prepareStatement(SELECT + " WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is mapped.
                return rs.next() ? mapRsToUser(rs) : null;
            }
        }
    }

    /**
     * @return all users sorted by username
     */
    public List<AccessUser> getAll() throws SQLException {
        try (Connection c = ds.getConnection();
                PreparedStatement ps = c.prepareStatement(SELECT + " ORDER BY username");
                ResultSet rs = ps.executeQuery()) {
            final List<AccessUser> users = new ArrayList<>();
            while (rs.next()) {
                users.add(mapRsToUser(rs));
            }
            return users;
        }
    }

    /**
     * @return user with the username (case sensitive), or null
     */
    public AccessUser getByUsername(final String username) throws SQLException {
        try (Connection c = ds.getConnection();
                PreparedStatement ps = c.prepareStatement(SELECT + " WHERE username = ?")) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapRsToUser(rs) : null;
            }
        }
    }

    public void update(final AccessUser user) throws SQLException {
        try (Connection c = ds.getConnection();
                PreparedStatement ps = c.prepareStatement(
                        "UPDATE user SET name = ?, username = ?, password = ?, homeDir = ?, role = ? WHERE id = ?")) {
            mapUserToStatement(ps, user);
            // Parameter 6 follows the five set by mapUserToStatement. An unknown id changes no row
            // and raises no error.
            ps.setLong(6, user.getId());
            ps.executeUpdate();
            LOG.info("Edited user '{}'", user.getUsername());
        }
        // Reached only when the update did not throw.
        SystemSettings.setImportedConfigHash(null);
    }
}
