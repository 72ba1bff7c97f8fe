package sk.dorvedor.slideshow.database.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Schedule of a screen layout.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ScreenLayoutSchedule extends AbstractSchedule {

    private long screenLayoutId;

    /**
     * Whole-day schedule on every day of the week.
     */
    public ScreenLayoutSchedule(final long screenLayoutId, final int priority) {
        super(priority);
        this.screenLayoutId = screenLayoutId;
    }
}
