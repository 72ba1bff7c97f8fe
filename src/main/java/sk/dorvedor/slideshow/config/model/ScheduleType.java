package sk.dorvedor.slideshow.config.model;

import java.time.LocalDate;
import java.time.LocalTime;

import org.simpleframework.xml.Attribute;

import lombok.Getter;
import lombok.Setter;

/**
 * A daily time range on the chosen week days, optionally within a date range: what a playlist's and
 * a screen layout's schedule share.
 */
@Getter
@Setter
public abstract class ScheduleType {

    /**
     * Required, like every day flag and the priority. Only the date range below may be absent.
     */
    @Attribute(name = "timeFrom")
    private LocalTime timeFrom;

    @Attribute(name = "timeTo")
    private LocalTime timeTo;

    @Attribute(name = "monday")
    private boolean monday;

    @Attribute(name = "tuesday")
    private boolean tuesday;

    @Attribute(name = "wednesday")
    private boolean wednesday;

    @Attribute(name = "thursday")
    private boolean thursday;

    @Attribute(name = "friday")
    private boolean friday;

    @Attribute(name = "saturday")
    private boolean saturday;

    @Attribute(name = "sunday")
    private boolean sunday;

    @Attribute(name = "priority")
    private int priority;

    /**
     * Both date bounds are optional. A missing attribute leaves the field null, not a default
     * date.
     */
    @Attribute(name = "dateFrom", required = false)
    private LocalDate dateFrom;

    @Attribute(name = "dateTo", required = false)
    private LocalDate dateTo;
}
