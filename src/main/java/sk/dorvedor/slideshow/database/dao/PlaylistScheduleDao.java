/*
 * Stores playlist schedules, each a time window, a set of weekdays, an optional date range and a
 * priority, tied to a panel item or to no panel, and picks the playlist that applies at a given
 * moment. A shared instance is created by setDataSource and returned by getInstance, which yields
 * null until that call. Inserts and updates bind their leading 14 parameters through
 * mapItemToStatement, and each public method that writes clears the imported config hash after its
 * database change.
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

import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.settings.SystemSettings;

public class PlaylistScheduleDao extends AbstractScheduleDao {

    private static final Logger LOG = LoggerFactory.getLogger(PlaylistScheduleDao.class);
    /**
     * Null until setDataSource runs; each later call replaces it with a new instance over the
     * given data source.
     */
    private static PlaylistScheduleDao INSTANCE;

    protected PlaylistScheduleDao(DataSource dataSource) {
        super(dataSource, "playlist_schedule");
    }

    private void createInternal(PreparedStatement stmt, final PlaylistSchedule schedule) throws SQLException {
        mapItemToStatement(stmt, schedule);
        stmt.executeUpdate();
    }

    private void deleteInternal(PreparedStatement stmt, Long id) throws SQLException {
        stmt.setLong(1, id);
        stmt.executeUpdate();
    }

    public static PlaylistScheduleDao getInstance() {
        return INSTANCE;
    }

    /**
     * Binds position 1 (playlist) and 14 (panel), matching the column order of both the INSERT and
     * the UPDATE SET list; positions 2 to 13 are left to mapItemToStatementInternal. A null panel
     * is written as SQL NULL, which is how schedules without a panel are stored.
     */
    private void mapItemToStatement(PreparedStatement stmt, PlaylistSchedule schedule) throws SQLException {
        stmt.setLong(1, schedule.getPlaylistId());
        if (schedule.getPanelItemId() != null) {
            stmt.setLong(14, schedule.getPanelItemId());
        } else {
            stmt.setNull(14, java.sql.Types.BIGINT);
        }
        mapItemToStatementInternal(stmt, schedule);
    }

    private PlaylistSchedule mapRsToSchedule(ResultSet rs) throws SQLException {
        PlaylistSchedule schedule = new PlaylistSchedule();
        schedule.setPlaylistId(rs.getLong("playlist_id"));
        // getLong yields 0 for a NULL panel_item_id, so wasNull maps schedules without a panel
        // back to null.
        long panelItemId = rs.getLong("panel_item_id");
        schedule.setPanelItemId(rs.wasNull() ? null : Long.valueOf(panelItemId));
        mapRsToScheduleInternal(rs, schedule);
        return schedule;
    }

    public static void setDataSource(DataSource dataSource) {
        INSTANCE = new PlaylistScheduleDao(dataSource);
    }

    private void updateInternal(PreparedStatement stmt, final PlaylistSchedule schedule) throws SQLException {
        mapItemToStatement(stmt, schedule);
        // In the UPDATE the id is the 15th placeholder, in the WHERE clause after the 14 column
        // values.
        stmt.setLong(15, schedule.getId());
        stmt.executeUpdate();
    }

    /**
     * Duplicates every schedule of the source panel in one INSERT ... SELECT, replacing only
     * panel_item_id with the target; schedules already on the target are kept, and because id is
     * not in the column list the copies do not reuse the source ids.
     */
    public void copyBetweenPanels(Long sourcePanel, Long targetPanel) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("INSERT INTO playlist_schedule (playlist_id, time_from, time_to, "
                        + "  monday, tuesday, wednesday, thursday, friday, saturday, sunday, "
                        + "  date_from, date_to, priority, panel_item_id) "
                        + "SELECT playlist_id, time_from, time_to, "
                        + "  monday, tuesday, wednesday, thursday, friday, saturday, sunday, "
                        + "  date_from, date_to, priority, ? "
                        + "FROM playlist_schedule "
                        + "WHERE panel_item_id = ?")) {
            stmt.setLong(1, targetPanel);
            stmt.setLong(2, sourcePanel);
            stmt.executeUpdate();
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * A null panelItemId deletes the schedules stored without a panel, since comparing with = NULL
     * would match no row in SQL.
     */
    public void deleteAllForPanel(Long panelItemId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("DELETE FROM playlist_schedule WHERE "
                        + (panelItemId != null ? "panel_item_id = ?" : "panel_item_id IS NULL"))) {
            if (panelItemId != null) {
                stmt.setLong(1, panelItemId);
            }
            stmt.executeUpdate();
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Sorted by priority then id, both descending, the same order getPlaylistForDateTime uses to
     * pick a winner.
     */
    public List<PlaylistSchedule> getAllForPanel(Integer panelItemId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("SELECT id, playlist_id, panel_item_id, "
                        + "time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, "
                        + "date_from, date_to, priority "
                        + "FROM playlist_schedule "
                        + "WHERE " + (panelItemId != null ? "panel_item_id = ?" : "panel_item_id IS NULL")
                        + " ORDER BY priority DESC, id DESC")) {
            if (panelItemId != null) {
                stmt.setLong(1, panelItemId);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                List<PlaylistSchedule> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapRsToSchedule(rs));
                }
                return result;
            }
        }
    }

    public Long getPlaylistForDateTime(LocalDateTime dateTime, Integer panelItemId) throws SQLException {
        final Time time = toTime(dateTime.toLocalTime());
        final Date date = toDate(dateTime.toLocalDate());
        // The weekday name becomes a column name, for example WEDNESDAY gives wednesday; it is
        // concatenated into the SQL because a placeholder cannot stand for a column, and Locale.US
        // keeps the lowercasing independent of the default locale.
        final String day = dateTime.getDayOfWeek().name().toLowerCase(Locale.US);
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("SELECT playlist_id FROM playlist_schedule "
                        + "WHERE time_from <= ? AND time_to >= ? AND " + day + " = TRUE "
                        + "AND (date_from IS NULL OR date_from <= ?) AND (date_to IS NULL OR date_to >= ?) "
                        + (panelItemId != null ? "AND panel_item_id = ? " : "AND panel_item_id IS NULL ")
                        + "ORDER BY priority DESC, id DESC")) {
            // Both time bounds and both date bounds are inclusive, and a NULL date bound leaves
            // that side open. Example: Wednesday 14:30 matches a row from 08:00 to 18:00 with
            // wednesday TRUE and no dates.
            stmt.setTime(1, time);
            stmt.setTime(2, time);
            stmt.setDate(3, date);
            stmt.setDate(4, date);
            if (panelItemId != null) {
                stmt.setInt(5, panelItemId);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row is read, so the highest priority wins and among equal
                // priorities the largest id; null means no schedule applies.
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    return null;
                }
            }
        }
    }

    public void insert(final PlaylistSchedule schedule) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("INSERT INTO playlist_schedule (playlist_id, time_from, time_to, "
                        + "monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority, panel_item_id)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            createInternal(stmt, schedule);
        }

        LOG.info("Added playlist schedule");
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Reports whether any schedule uses a playlist whose linked_item_id equals the argument, by
     * joining schedules to their playlists.
     */
    public boolean isLinkedPlaylistUsed(Long linkedItemId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("SELECT s.id FROM playlist_schedule s "
                        + "JOIN playlist p ON s.playlist_id = p.ID WHERE p.linked_item_id = ?")) {
            stmt.setLong(1, linkedItemId);
            // Only existence matters, so at most one row is fetched.
            stmt.setMaxRows(1);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    public boolean isPlaylistUsed(Long playlistId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("SELECT id FROM playlist_schedule WHERE playlist_id = ?")) {
            stmt.setLong(1, playlistId);
            stmt.setMaxRows(1);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Makes the panel's stored schedules equal the given list: stored ids are collected first,
     * entries without an id are inserted, entries with an id are updated and struck from that set,
     * and the ids left over are deleted. Example: stored ids 5, 7, 9 and a list holding id 7 plus
     * one new entry give one insert, an update of 7, and deletes of 5 and 9. An empty list deletes
     * every schedule of the panel.
     */
    public void updateAll(List<PlaylistSchedule> schedules, Long panelItemId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement updateStmt = conn.prepareStatement("UPDATE playlist_schedule SET "
                        + "playlist_id = ?, time_from = ?, time_to = ?, monday = ?, tuesday = ?, wednesday = ?, "
                        + "thursday = ?, friday = ?, saturday = ?, sunday = ?, "
                        + "date_from = ?, date_to = ?, priority = ?, panel_item_id = ? "
                        + "WHERE id = ?");
                PreparedStatement insertStmt = conn.prepareStatement("INSERT INTO playlist_schedule (playlist_id, time_from, time_to, "
                        + "monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority, panel_item_id)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                PreparedStatement deleteStmt = conn.prepareStatement("DELETE FROM playlist_schedule WHERE id = ?");
                PreparedStatement selectStmt = conn.prepareStatement("SELECT id FROM playlist_schedule WHERE "
                        + (panelItemId != null ? "panel_item_id = ?" : "panel_item_id IS NULL"));) {
            List<Long> existingIds = new ArrayList<>();
            if (panelItemId != null) {
                selectStmt.setLong(1, panelItemId);
            }
            try (ResultSet rs = selectStmt.executeQuery()) {
                while (rs.next()) {
                    existingIds.add(rs.getLong("id"));
                }
            }

            for (PlaylistSchedule schedule : schedules) {
                if (schedule.getId() == null) {
                    createInternal(insertStmt, schedule);
                } else {
                    updateInternal(updateStmt, schedule);
                    // getId is a reference type, as the null check above shows, so this calls
                    // remove(Object) and removes by value, not by index.
                    existingIds.remove(schedule.getId());
                }
            }

            // Schedules no longer present in the given list are removed
            for (Long idToDelete : existingIds) {
                deleteInternal(deleteStmt, idToDelete);
            }
        }

        LOG.info("Updated playlist schedules (count={}) for panelItemId={}", schedules.size(), panelItemId);
        SystemSettings.setImportedConfigHash(null);
    }
}
