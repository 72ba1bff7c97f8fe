package sk.dorvedor.slideshow.utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * Date helpers for the schedule pages.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * @return the 7 full weekday names in the user interface language, Monday first (the schedules
     *         number days from 0 = Monday to 6 = Sunday), each starting with a capital letter
     */
    public static List<String> getWeekdayNames() {
        Locale locale = Localization.getLanguage().getLocale();
        // Indexed by Calendar constants: 1 = Sunday ... 7 = Saturday.
        String[] weekdays = new DateFormatSymbols(locale).getWeekdays();
        // getWeekdays has an empty entry at index 0, and entries 1..7 run Sunday to Saturday.
        List<String> result = new ArrayList<>(7);
        for (int i = 0; i < 7; i++) {
            // This maps Monday-first positions to Calendar indexes. i = 0 gives 2 (Monday), and i
            // = 6 gives 7 % 7 + 1 = 1 (Sunday).
            result.add(StringUtils.capitalize(weekdays[(i + 1) % 7 + 1]));
        }
        return result;
    }
}
