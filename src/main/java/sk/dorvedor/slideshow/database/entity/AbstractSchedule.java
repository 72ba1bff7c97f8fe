package sk.dorvedor.slideshow.database.entity;

import java.time.LocalDate;
import java.time.LocalTime;

import lombok.Data;

/**
 * Common part of the schedules: a daily time range on chosen days of the week, optionally limited
 * to a date range. The highest priority wins among matching schedules.
 */
@Data
public abstract class AbstractSchedule {

    /**
     * Null until the schedule is stored.
     */
    private Long id;
    private LocalTime timeFrom;
    private LocalTime timeTo;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;
    /**
     * Null means no lower limit.
     */
    private LocalDate dateFrom;
    /**
     * Null means no upper limit.
     */
    private LocalDate dateTo;
    private int priority;

    /**
     * For mappers that fill the fields through setters. Every day flag starts false and both times
     * start null.
     */
    protected AbstractSchedule() {
    }

    /**
     * A schedule for the whole day (00:00 to 23:59) on every day of the week.
     */
    protected AbstractSchedule(final int priority) {
        this.timeFrom = LocalTime.of(0, 0);
        // Ends at 23:59, not 00:00, since 00:00 is also the start and would give a range with no
        // length.
        this.timeTo = LocalTime.of(23, 59);
        this.monday = true;
        this.tuesday = true;
        this.wednesday = true;
        this.thursday = true;
        this.friday = true;
        this.saturday = true;
        this.sunday = true;
        // The id stays null, so a schedule built here is not yet stored.
        this.priority = priority;
    }
}
