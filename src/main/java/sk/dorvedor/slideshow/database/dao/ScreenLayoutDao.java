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

import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.settings.SystemSettings;

public class ScreenLayoutDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenLayoutDao.class);
    /**
     * Holds null until setDataSource is called; each call replaces the instance with one bound to
     * the new data source.
     */
    private static ScreenLayoutDao INSTANCE;

    private ScreenLayoutDao(DataSource ds) {
        super(ds, "screen_layout");
    }

    public static ScreenLayoutDao getInstance() {
        return INSTANCE;
    }

    public static void setDataSource(DataSource ds) {
        INSTANCE = new ScreenLayoutDao(ds);
    }

    /**
     * Create new screen layout
     *
     * @param screenLayout screen layout to create
     * @return id of the new screen layout
     * @throws SQLException in case of error
     */
    public int create(ScreenLayout screenLayout) throws SQLException {
        try (Connection con = ds.getConnection();
                PreparedStatement st = con.prepareStatement("INSERT INTO screen_layout (name, rotation, interval, power_off) VALUES (?, ?, ?, ?)")) {
            st.setString(1, screenLayout.getName());
            st.setInt(2, screenLayout.getRotation());
            st.setFloat(3, screenLayout.getInterval());
            st.setBoolean(4, screenLayout.isPowerOff());
            st.executeUpdate();
            try (ResultSet generatedKeys = st.getGeneratedKeys()) {
                // Only the first generated key is read, and it is taken as the new row's id.
                generatedKeys.next();
                Integer idNewItem = generatedKeys.getInt(1);

                LOG.info("New screen layout [id={}, name={}] added", idNewItem, screenLayout.getName());
                // Every write in this class resets the imported config hash to null, including the
                // screen saver setters.
                SystemSettings.setImportedConfigHash(null);

                return idNewItem;
            }
        }
    }

    @Override
    public void delete(long id) throws SQLException {
        // Panel items are replaced with an empty list before the layout row is removed.
        // PanelItemDao takes an int, so the long id is narrowed.
        PanelItemDao.getInstance().updateAll((int) id, Collections.emptyList());
        super.delete(id);
    }

    @Override
    public void delete(List<Long> ids) throws SQLException {
        for (Long id : ids) {
            // Each layout has its panel items and schedules removed before the batch delete. An
            // empty list skips the loop and still reaches super.delete.
            PanelItemDao.getInstance().updateAll(id.intValue(), Collections.emptyList());
            ScreenLayoutScheduleDao.getInstance().deleteAllForLayout(id.intValue());
        }
        super.delete(ids);
    }

    /**
     * Find one screen layout by id
     *
     * @param id id
     * @return found screen layout or null
     * @throws SQLException in case of error
     */
    public ScreenLayout get(int id) throws SQLException {
        try (Connection con = ds.getConnection();
                PreparedStatement st = con.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout WHERE id = ?")) {
            st.setInt(1, id);
            try(ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    // screen_saver is read here, but create and update never write it. It changes
                    // only through setScreenSaver and unsetScreenSaver.
                    return new ScreenLayout(rs.getInt("id"), rs.getString("name"), rs.getShort("rotation"), rs.getFloat("interval"),
                            rs.getBoolean("screen_saver"), rs.getBoolean("power_off"));
                }
            }
        }
        // Returned when no row has this id.
        return null;
    }

    /**
     * Find all screen layouts
     *
     * @return all screen layouts, sorted by name
     * @throws SQLException in case of error
     */
    public List<ScreenLayout> getAll() throws SQLException {
        try (Connection con = ds.getConnection();
                PreparedStatement st = con.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout ORDER BY name");
                ResultSet rs = st.executeQuery()) {
            // Stays empty when the table has no rows.
            List<ScreenLayout> output = new ArrayList<>();
            while (rs.next()) {
                output.add(new ScreenLayout(rs.getInt("id"), rs.getString("name"),
                        rs.getShort("rotation"), rs.getFloat("interval"), rs.getBoolean("screen_saver"), rs.getBoolean("power_off")));
            }
            return output;
        }
    }

    /**
     * Find all screen layouts with interval > 0
     *
     * @return all screen layouts, sorted by name
     * @throws SQLException in case of error
     */
    public List<ScreenLayout> getAllWithIntervals() throws SQLException {
        try (Connection con = ds.getConnection();
             PreparedStatement st = con.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout WHERE interval > 0 ORDER BY name");
             ResultSet rs = st.executeQuery()) {
            List<ScreenLayout> output = new ArrayList<>();
            while (rs.next()) {
                output.add(new ScreenLayout(rs.getInt("id"), rs.getString("name"),
                        rs.getShort("rotation"), rs.getFloat("interval"), rs.getBoolean("screen_saver"), rs.getBoolean("power_off")));
            }
            return output;
        }
    }

    /**
     * Find one screen layout by name
     *
     * @param name name of the screen layout
     * @return found screen layout or null, if it doesn't exist
     * @throws SQLException in case of error
     */
    public ScreenLayout getByName(String name) throws SQLException {
        try (Connection con = ds.getConnection();
                PreparedStatement st = con.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout WHERE name = ?")) {
            st.setString(1, name);
            try(ResultSet rs = st.executeQuery()) {
                // If several rows share the name, only the first one returned by the query is
                // used.
                if (rs.next()) {
                    return new ScreenLayout(rs.getInt("id"), rs.getString("name"),
                            rs.getShort("rotation"), rs.getFloat("interval"), rs.getBoolean("screen_saver"), rs.getBoolean("power_off"));
                }
            }
        }
        return null;
    }

    /**
     * Gets screen layout, for which the screen saver is set on
     * @return screen saver's screen layout
     * @throws SQLException in case of error
     */
    public ScreenLayout getScreenSaver() throws SQLException {
        try (Connection con = ds.getConnection();
             PreparedStatement st = con.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout WHERE screen_saver = true")) {
            try(ResultSet rs = st.executeQuery()) {
                // Returns only the first flagged row, or null when no layout is the screen saver.
                if (rs.next()) {
                    return new ScreenLayout(rs.getInt("id"), rs.getString("name"),
                            rs.getShort("rotation"), rs.getFloat("interval"), rs.getBoolean("screen_saver"), rs.getBoolean("power_off"));
                }
            }
        }
        return null;
    }

    /**
     * Sets that screen layout is screen saver layout and unsets all others
     * @param id id of the layout
     * @throws SQLException in case of error
     */
    public void setScreenSaver(Long id) throws SQLException {
        try (Connection con = ds.getConnection();
             PreparedStatement st = con.prepareStatement("UPDATE screen_layout SET screen_saver = true WHERE id = ?");
             PreparedStatement unsetSt = con.prepareStatement("UPDATE screen_layout SET screen_saver = false WHERE id != ?")) {
            // The Long is unboxed here, so a null id throws NullPointerException before any update
            // runs.
            st.setLong(1, id);
            unsetSt.setLong(1, id);
            // The flag is set on the chosen row first, then cleared on every other row. If no row
            // has this id, the first update matches nothing and the second clears the flag
            // everywhere.
            st.executeUpdate();
            unsetSt.executeUpdate();
            LOG.info("Screensaver set to screen layout id={}", id);
        }
        // Reached only when both updates succeed; the hash is reset after the connection is
        // closed.
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Unsets all screen layouts as screen saver
     * @throws SQLException in case of error
     */
    public void unsetScreenSaver() throws SQLException {
        try (Connection con = ds.getConnection();
             PreparedStatement st = con.prepareStatement("UPDATE screen_layout SET screen_saver = false ")) {
            st.executeUpdate();
            LOG.info("Screensaver set to none");
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Update screen layout
     *
     * @param screenLayout screen layout to update
     * @throws SQLException in case of error
     */
    public void update(ScreenLayout screenLayout) throws SQLException {
        try (Connection con = ds.getConnection();
                PreparedStatement st = con.prepareStatement("UPDATE screen_layout SET name = ?, rotation = ?, interval = ?, power_off = ? WHERE id = ?")) {
            st.setString(1, screenLayout.getName());
            st.setInt(2, screenLayout.getRotation());
            st.setFloat(3, screenLayout.getInterval());
            st.setBoolean(4, screenLayout.isPowerOff());
            // The id only selects the row; the screen_saver column is left as it is.
            st.setLong(5, screenLayout.getId());
            st.executeUpdate();
            LOG.info("Edited screen layout '{}'", screenLayout.getName());
        }
        SystemSettings.setImportedConfigHash(null);
    }

}
