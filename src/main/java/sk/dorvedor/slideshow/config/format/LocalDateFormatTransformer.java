package sk.dorvedor.slideshow.config.format;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.simpleframework.xml.transform.Transform;

/**
 * Writes and reads {@link LocalDate} in the configuration XML in ISO-8601 form
 * (xs:date, e.g. 2024-03-31).
 */
public class LocalDateFormatTransformer implements Transform<LocalDate> {

    @Override
    public LocalDate read(final String value) {
        // Text with a time part or an offset throws DateTimeParseException.
        return LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE);
    }

    @Override
    public String write(final LocalDate value) {
        // Always writes four-digit year, month and day, e.g. 2024-03-31.
        return DateTimeFormatter.ISO_LOCAL_DATE.format(value);
    }
}
