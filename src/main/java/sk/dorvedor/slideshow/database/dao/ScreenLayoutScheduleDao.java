/*
 * Stores the time windows that decide which screen layout is shown, one row per window in
 * screen_layout_schedule, and answers which layout applies at a given moment. The single instance
 * is created by setDataSource and fetched with getInstance, so setDataSource must run first. Each
 * public method opens its own connection and statements. Row mapping is split: the layout id is
 * handled here and the shared schedule columns by inherited helpers. Every write clears the
 * imported configuration hash in SystemSettings, but only if its statements finish without
 * throwing.
 */
package sk.dorvedor.slideshow.database.dao;

import java.time.LocalDateTime;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.settings.SystemSettings;

public class ScreenLayoutScheduleDao extends AbstractScheduleDao {

	/**
	 * Null until setDataSource runs; a later setDataSource call replaces it with a new instance.
	 */
	private static ScreenLayoutScheduleDao INSTANCE;
	private static final Logger LOG = LoggerFactory.getLogger(ScreenLayoutScheduleDao.class);

	protected ScreenLayoutScheduleDao(DataSource ds) {
		super(ds, "screen_layout_schedule");
	}

	/**
	 * Removes every schedule row of the layout; zero matching rows is not an error.
	 */
	public void deleteAllForLayout(int layoutId) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement st = connection.prepareStatement("DELETE FROM screen_layout_schedule WHERE screen_layout_id = ?")) {
			st.setInt(1, layoutId);
			st.executeUpdate();
		}
		SystemSettings.setImportedConfigHash(null);
	}

	private void deleteInternal(PreparedStatement st, Long id) throws SQLException {
		st.setLong(1, id);
		st.executeUpdate();
	}

	public static ScreenLayoutScheduleDao getInstance() {
		return INSTANCE;
	}

	/**
	 * Same order getLayoutForDateTime uses to pick a winner: highest priority first, and newest id
	 * first among equal priorities.
	 */
	public List<ScreenLayoutSchedule> getAll() throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement st = connection.prepareStatement("SELECT id, screen_layout_id, time_from, time_to, monday, tuesday, wednesday, thursday,"
						+ " friday, saturday, sunday, date_from, date_to, priority FROM screen_layout_schedule ORDER BY priority DESC, id DESC");
				ResultSet rs = st.executeQuery()) {
			List<ScreenLayoutSchedule> result = new ArrayList<>();
			while (rs.next()) {
				result.add(mapRsToSchedule(rs));
			}
			return result;
		}
	}

	public List<ScreenLayoutSchedule> getAllForLayout(int layoutId) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement st = connection.prepareStatement("SELECT id, screen_layout_id, time_from, time_to, monday, tuesday, wednesday, thursday,"
						+ " friday, saturday, sunday, date_from, date_to, priority FROM screen_layout_schedule WHERE screen_layout_id = ? ORDER BY id")) {
			st.setInt(1, layoutId);
			try (ResultSet rs = st.executeQuery()) {
				List<ScreenLayoutSchedule> result = new ArrayList<>();
				while (rs.next()) {
					result.add(mapRsToSchedule(rs));
				}
				return result;
			}
		}
	}

	/**
	 * One entry per schedule row, unordered, so a layout with three schedules appears three times;
	 * an empty table gives an empty list.
	 */
	public List<Integer> getAllLayouts() throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement st = connection.prepareStatement("SELECT screen_layout_id FROM screen_layout_schedule");
				ResultSet rs = st.executeQuery()) {
			List<Integer> result = new ArrayList<>();
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
			return result;
		}
	}

	/**
	 * Returns the highest-priority matching schedule, with ties going to the larger id, or null
	 * when none matches. Time and date bounds are inclusive, and a null date_from or date_to
	 * leaves that side open.
	 */
	public Integer getLayoutForDateTime(LocalDateTime dateTime) throws SQLException {
		Time time = toTime(dateTime.toLocalTime());
		Date date = toDate(dateTime.toLocalDate());
		// The weekday enum name, lowercased, becomes the column name, e.g. WEDNESDAY gives
		// "wednesday"; Locale.US keeps this independent of the default locale. Only enum names
		// reach the SQL text.
		String day = dateTime.getDayOfWeek().name().toLowerCase(Locale.US);
		try (Connection connection = ds.getConnection();
				PreparedStatement st = connection.prepareStatement("SELECT screen_layout_id FROM screen_layout_schedule"
						+ " WHERE time_from <= ? AND time_to >= ? AND " + day + " = TRUE"
						+ " AND (date_from IS NULL OR date_from <= ?)"
						+ " AND (date_to IS NULL OR date_to >= ?)"
						+ " ORDER BY priority DESC, id DESC")) {
			// The same time fills both bounds: Wednesday 14:30 matches a row with time_from 08:00,
			// time_to 18:00 and wednesday TRUE, but not one ending at 14:00.
			st.setTime(1, time);
			st.setTime(2, time);
			st.setDate(3, date);
			st.setDate(4, date);
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1);
				} else {
					return null;
				}
			}
		}
	}

	public void insert(ScreenLayoutSchedule screenLayoutSchedule) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement st = connection.prepareStatement("INSERT INTO screen_layout_schedule (screen_layout_id,"
						+ " time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			createInternal(st, screenLayoutSchedule);
		}
		LOG.info("Added screen layout schedule");
		SystemSettings.setImportedConfigHash(null);
	}

	private void createInternal(PreparedStatement st, ScreenLayoutSchedule screenLayoutSchedule) throws SQLException {
		mapItemToStatement(st, screenLayoutSchedule);
		st.executeUpdate();
	}

	/**
	 * One prepared statement is reused for each item; an empty list runs no insert but still logs
	 * count=0 and clears the hash.
	 */
	public void insertAll(List<ScreenLayoutSchedule> schedules) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement st = connection.prepareStatement("INSERT INTO screen_layout_schedule (screen_layout_id,"
						+ " time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			for (ScreenLayoutSchedule schedule : schedules) {
				createInternal(st, schedule);
			}
		}
		LOG.info("Inserted screen layout schedules (count={})", schedules.size());
		SystemSettings.setImportedConfigHash(null);
	}

	/**
	 * Parameter 1 is the layout id; the inherited helper fills the remaining schedule columns up
	 * to parameter 13.
	 */
	private void mapItemToStatement(PreparedStatement st, ScreenLayoutSchedule screenLayoutSchedule) throws SQLException {
		st.setLong(1, screenLayoutSchedule.getScreenLayoutId());
		mapItemToStatementInternal(st, screenLayoutSchedule);
	}

	private ScreenLayoutSchedule mapRsToSchedule(ResultSet rs) throws SQLException {
		ScreenLayoutSchedule schedule = new ScreenLayoutSchedule();
		schedule.setScreenLayoutId(rs.getLong("screen_layout_id"));
		mapRsToScheduleInternal(rs, schedule);
		return schedule;
	}

	public static void setDataSource(DataSource ds) {
		INSTANCE = new ScreenLayoutScheduleDao(ds);
	}

	/**
	 * Makes the table match the list. Items without an id are inserted and items with an id update
	 * their row. Every table row whose id is not in the list is deleted, whatever layout it
	 * belongs to. An id missing from the table updates nothing.
	 */
	public void updateAll(List<ScreenLayoutSchedule> schedules) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement updateSt = connection.prepareStatement("UPDATE screen_layout_schedule SET screen_layout_id = ?, time_from = ?, time_to = ?, monday = ?, tuesday = ?, wednesday = ?,"
						+ " thursday = ?, friday = ?, saturday = ?, sunday = ?, date_from = ?, date_to = ?, priority = ? WHERE id = ?");
				PreparedStatement insertSt = connection.prepareStatement("INSERT INTO screen_layout_schedule (screen_layout_id,"
						+ " time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				PreparedStatement deleteSt = connection.prepareStatement("DELETE FROM screen_layout_schedule WHERE id = ?");
				PreparedStatement selectSt = connection.prepareStatement("SELECT id FROM screen_layout_schedule")) {
			// Ids are read before any insert, so rows inserted by this call never land in the
			// delete set.
			List<Long> existingIds = new ArrayList<>();
			try (ResultSet rs = selectSt.executeQuery()) {
				while (rs.next()) {
					existingIds.add(rs.getLong("id"));
				}
			}
			for (ScreenLayoutSchedule schedule : schedules) {
				if (schedule.getId() == null) {
					createInternal(insertSt, schedule);
				} else {
					updateInternal(updateSt, schedule);
					// getId yields a boxed value, so this is remove(Object) and drops the id by
					// value, not by index.
					existingIds.remove(schedule.getId());
				}
			}
			for (Long id : existingIds) {
				deleteInternal(deleteSt, id);
			}
		}
		LOG.info("Updated screen layout schedules (count={})", schedules.size());
		SystemSettings.setImportedConfigHash(null);
	}

	private void updateInternal(PreparedStatement st, ScreenLayoutSchedule screenLayoutSchedule) throws SQLException {
		mapItemToStatement(st, screenLayoutSchedule);
		// Parameter 14 is the WHERE id placeholder after the 13 column values.
		st.setLong(14, screenLayoutSchedule.getId());
		st.executeUpdate();
	}
}
