/*
 * Reads and writes a grid of one screen layout id per weekday and hour in the screen_layout_timing
 * table, through static methods that each open their own connection.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import sk.dorvedor.slideshow.database.DatabaseManager;

public class ScreenLayoutTimingDao {

	/**
	 * Reads the legacy table through the application's data source.
	 */
	public static List<Integer> getForAll() throws SQLException {
		return getForAll(DatabaseManager.ds);
	}

	/**
	 * Sets the screen layout of one hour slot (day 0..6, hour 0..23).
	 */
	public static void setForDayHour(int day, int hour, int screenLayoutId) throws SQLException {
		// Only updates: a day and hour with no existing row changes nothing, because no row is
		// inserted.
		try (Connection connection = DatabaseManager.ds.getConnection();
				PreparedStatement st = connection.prepareStatement("UPDATE screen_layout_timing SET screen_layout = ? WHERE day = ? AND hour = ?")) {
			st.setInt(1, screenLayoutId);
			st.setInt(2, day);
			st.setInt(3, hour);
			st.executeUpdate();
		}
	}

	public static List<Integer> getForAll(DataSource ds) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement st = connection.prepareStatement("SELECT screen_layout FROM screen_layout_timing ORDER BY day, hour");
				ResultSet rs = st.executeQuery()) {
			// Capacity 168 is one entry per slot. When every slot is present, ordering by day then
			// hour puts slot day*24+hour at that index, e.g. day 2, hour 5 at index 53. A NULL
			// layout reads as 0.
			List<Integer> result = new ArrayList<>(7 * 24);
			while (rs.next()) {
				result.add(rs.getInt("screen_layout"));
			}
			return result;
		}
	}
}
