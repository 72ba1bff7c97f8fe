package sk.dorvedor.slideshow.config.format;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.simpleframework.xml.transform.Transform;

/**
 * Writes and reads {@link LocalTime} in the configuration XML in ISO-8601 form
 * (xs:time, e.g. 08:30:00).
 */
public class LocalTimeFormatTransformer implements Transform<LocalTime> {

    @Override
    public LocalTime read(final String value) {
        // Accepts 08:30 without seconds, and fractions up to nanoseconds.
        return LocalTime.parse(value, DateTimeFormatter.ISO_LOCAL_TIME);
    }

    @Override
    public String write(final LocalTime value) {
        // Writes 08:30 as 08:30:00. A fraction appears only when nonzero.
        return DateTimeFormatter.ISO_LOCAL_TIME.format(value);
    }
}
