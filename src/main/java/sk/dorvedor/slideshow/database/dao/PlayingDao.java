package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class PlayingDao {

    /**
     * Row order is day then hour; entries stay null where the playlist column is SQL NULL.
     */
    public static List<Long> getForAll(DataSource ds, Integer panelItemId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("SELECT playlist FROM playing "
                        + "WHERE panel_item_id " + (panelItemId == null ? "IS NULL" : "= ?")
                        + " ORDER BY day, hour")) {
            if (panelItemId != null) {
                stmt.setInt(1, panelItemId);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // Sized for one entry per hour of a week (7 * 24 = 168).
                List<Long> result = new ArrayList<>(7 * 24);
                while (rs.next()) {
                    long l = rs.getLong("playlist");
                    // getLong returns 0 for SQL NULL, so wasNull keeps a missing playlist as null.
                    result.add(rs.wasNull() ? null : l);
                }
                return result;
            }
        }
    }
}
