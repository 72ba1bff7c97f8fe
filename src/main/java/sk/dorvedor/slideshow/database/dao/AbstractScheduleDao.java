/*
 * Base for schedule DAOs that maps the fields every schedule shares and converts between java.time
 * and java.sql types. mapItemToStatementInternal fills parameters 2 to 13 and leaves parameter 1
 * to the subclass. mapRsToScheduleInternal reads the shared columns by name.
 */
package sk.dorvedor.slideshow.database.dao;

import java.time.LocalDate;
import java.time.LocalTime;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;

import javax.sql.DataSource;

import sk.dorvedor.slideshow.database.entity.AbstractSchedule;

public abstract class AbstractScheduleDao extends AbstractDao {

    public AbstractScheduleDao(DataSource ds, String tableName) {
        super(ds, tableName);
    }

    protected static Date toDate(LocalDate screenToDate) {
        // The old Date constructor counts years from 1900 and months from 0, so a March date is
        // built with month 2. The result is midnight in the default time zone. A null argument
        // throws NullPointerException.
        return new Date(screenToDate.getYear() - 1900, screenToDate.getMonthValue() - 1, screenToDate.getDayOfMonth());
    }

    protected static LocalDate toLocalDate(Date screenToDate) {
        return LocalDate.of(screenToDate.getYear() + 1900, screenToDate.getMonth() + 1, screenToDate.getDate());
    }

    protected static LocalTime toLocalTime(Time time) {
        // Seconds are kept when reading, but toTime drops them when writing, so 10:15:30 is stored
        // as 10:15:00.
        return LocalTime.of(time.getHours(), time.getMinutes(), time.getSeconds());
    }

    protected static Time toTime(LocalTime localTime) {
        return new Time(localTime.getHour(), localTime.getMinute(), 0);
    }

    protected void mapItemToStatementInternal(PreparedStatement s, AbstractSchedule item) throws SQLException {
        s.setTime(2, toTime(item.getTimeFrom()));
        s.setTime(3, toTime(item.getTimeTo()));
        s.setBoolean(4, item.isMonday());
        s.setBoolean(5, item.isTuesday());
        s.setBoolean(6, item.isWednesday());
        s.setBoolean(7, item.isThursday());
        s.setBoolean(8, item.isFriday());
        s.setBoolean(9, item.isSaturday());
        s.setBoolean(10, item.isSunday());
        // A missing date is stored as SQL NULL, and the reader leaves such fields untouched.
        if (item.getDateFrom() != null) {
            s.setDate(11, toDate(item.getDateFrom()));
        } else {
            s.setNull(11, Types.DATE);
        }
        if (item.getDateTo() != null) {
            s.setDate(12, toDate(item.getDateTo()));
        } else {
            s.setNull(12, Types.DATE);
        }
        s.setInt(13, item.getPriority());
    }

    protected void mapRsToScheduleInternal(ResultSet rs, AbstractSchedule item) throws SQLException {
        item.setId(rs.getLong("id"));
        // Time columns are assumed non-null; a NULL gives a null Time and toLocalTime throws
        // NullPointerException.
        item.setTimeFrom(toLocalTime(rs.getTime("time_from")));
        item.setTimeTo(toLocalTime(rs.getTime("time_to")));
        item.setMonday(rs.getBoolean("monday"));
        item.setTuesday(rs.getBoolean("tuesday"));
        item.setWednesday(rs.getBoolean("wednesday"));
        item.setThursday(rs.getBoolean("thursday"));
        item.setFriday(rs.getBoolean("friday"));
        item.setSaturday(rs.getBoolean("saturday"));
        item.setSunday(rs.getBoolean("sunday"));
        Date date = rs.getDate("date_from");
        // wasNull refers to the last getDate, so a NULL date_from leaves the item's existing value
        // unchanged instead of setting null.
        if (!rs.wasNull()) {
            item.setDateFrom(toLocalDate(date));
        }
        date = rs.getDate("date_to");
        if (!rs.wasNull()) {
            item.setDateTo(toLocalDate(date));
        }
        item.setPriority(rs.getInt("priority"));
    }
}
