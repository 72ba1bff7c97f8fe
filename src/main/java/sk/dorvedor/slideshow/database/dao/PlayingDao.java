/*
 * Keeps a weekly grid of playlist ids in the playing table, one row per day and hour for each
 * panel item or for rows whose panel_item_id is NULL. The getters return the grid as a flat list
 * ordered by day then hour, and setForAll writes a list in that same layout, so index i means day
 * i / 24 and hour i % 24.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import sk.dorvedor.slideshow.database.DatabaseManager;

public class PlayingDao {

    /**
     * Reads the legacy table through the application's data source.
     */
    public static List<Long> getForAll(Integer panelItemId) throws SQLException {
        return getForAll(DatabaseManager.ds, panelItemId);
    }

    /**
     * Stores the playlist of every hour of the week; playlistIds holds 7 * 24 entries ordered by
     * day, then hour, and a null entry clears the slot.
     */
    public static void setForAll(Integer panelItemId, List<Long> playlistIds) throws SQLException {
        // Only UPDATE is issued, so a slot whose row does not already exist stays missing rather
        // than being created.
        try (Connection conn = DatabaseManager.ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("UPDATE playing SET playlist = ? WHERE day = ? AND hour = ? "
                        + "AND panel_item_id " + (panelItemId == null ? "IS NULL" : "= ?"))) {
            for (int i = 0; i < playlistIds.size(); i++) {
                if (playlistIds.get(i) == null) {
                    stmt.setNull(1, Types.BIGINT);
                } else {
                    stmt.setLong(1, playlistIds.get(i));
                }
                // Example: index 30 becomes day 1, hour 6.
                stmt.setInt(2, i / 24);
                stmt.setInt(3, i % 24);
                // The IS NULL variant has only three placeholders, so a fourth is bound only when
                // a panel id is given.
                if (panelItemId != null) {
                    stmt.setInt(4, panelItemId);
                }
                stmt.executeUpdate();
            }
        }
    }

    public static List<Long> getForAll(DataSource ds, Integer panelItemId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("SELECT playlist FROM playing "
                        + "WHERE panel_item_id " + (panelItemId == null ? "IS NULL" : "= ?")
                        + " ORDER BY day, hour")) {
            if (panelItemId != null) {
                stmt.setInt(1, panelItemId);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // The list length equals the number of rows returned, not the capacity of 168
                // given here.
                List<Long> result = new ArrayList<>(7 * 24);
                while (rs.next()) {
                    // getLong returns 0 for a NULL playlist, so wasNull turns an empty slot back
                    // into a null entry.
                    long l = rs.getLong("playlist");
                    result.add(rs.wasNull() ? null : l);
                }
                return result;
            }
        }
    }
}
