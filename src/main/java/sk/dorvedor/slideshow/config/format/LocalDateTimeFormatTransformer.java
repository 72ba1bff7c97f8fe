package sk.dorvedor.slideshow.config.format;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.simpleframework.xml.transform.Transform;

/**
 * Writes and reads {@link LocalDateTime} in the configuration XML in ISO-8601 form
 * (xs:dateTime, e.g. 2024-03-31T08:30:00).
 */
public class LocalDateTimeFormatTransformer implements Transform<LocalDateTime> {

    @Override
    public LocalDateTime read(final String value) {
        // Seconds are optional on reading, so 2024-03-31T08:30 is accepted. Offsets throw.
        return LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    @Override
    public String write(final LocalDateTime value) {
        // Seconds are always written. A fraction is written only when nonzero, e.g. 08:30:00.5.
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value);
    }
}
