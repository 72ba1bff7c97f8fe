/*
 * Shows a configured prefix followed by the names whose name day is today. getTextModel builds a
 * MM-DD key from today's date. getNameText looks the key up in a classpath resource under
 * name-day-list/name-day/, chosen by nameDayCalendar. The panel's shape decides whether the prefix
 * and the names share one line or use two.
 */
package sk.dorvedor.slideshow.panel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.utils.ColorUtils;

/**
 * Panel displaying current name day.
 */
public class NameDayPanel extends Panel {

    private static final Logger LOG = LoggerFactory.getLogger(NameDayPanel.class);

    private final int color;
    private final String fontFamily;
    private final String textBefore;
    private final String nameDayCalendar;
    private final Integer fontSize;

    public NameDayPanel(int width, int height, Map<String, String> params) {
        super(width, height);
        color = ColorUtils.parseColorRGBA(params.get("textColor"));
        fontFamily = params.get("fontFamily");
        textBefore = params.get("textBefore");
        nameDayCalendar = params.get("nameDayCalendar");
        String fontSizeStr = params.get("fontSize");
        // A missing or empty size gives null, which is passed on to TextModel. A non-numeric value
        // throws NumberFormatException here.
        fontSize = fontSizeStr != null && !fontSizeStr.isEmpty() ? Integer.parseInt(fontSizeStr) : null;
    }

    /**
     * Loads file with name day calendar and finds a name for given day. The
     * file is format <pre>MM-DD;NAMES</pre>
     *
     * @param day a day value in MM-DD format
     * @return name day or empty string if not found.
     */
    private String getNameText(String day) {
        // The resource is reopened and scanned on every call. Try-with-resources closes it on each
        // return path.
        try (InputStream is = NameDayPanel.class.getClassLoader().getResourceAsStream("name-day-list/name-day/"
                + nameDayCalendar)) {
            if (is == null) {
                LOG.error("Can't find name day calendar '{}'", nameDayCalendar);
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null) {
                    // The first line whose text starts with the key wins. For example,
                    // "03-07;Names" matches March 7.
                    if (line.startsWith(day)) {
                        // When a line has no semicolon, indexOf returns -1, so the whole line is
                        // returned.
                        return line.substring(line.indexOf(';') + 1);
                    }
                }
            }
        } catch (IOException ex) {
            LOG.error("Can't read name day calendar '{}'", nameDayCalendar, ex);
        }
        return "";
    }

    public TextModel getTextModel() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, hence the +1. For example, March 7 becomes "03-07".
        String day = String.format("%02d-%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        // Uses one line when the panel is more than six times as wide as it is tall. For example,
        // 1000x150 gives 900 < 1000, so one line; 600x150 gives two lines.
        if (height * 6 < width) {
            // Single line
            String finalText = textBefore + " " + getNameText(day);
            return new TextModel(finalText, 1, false, 0, color, fontFamily, fontSize);
        } else {
            // Two lines
            String finalText = textBefore + "\n" + getNameText(day);
            return new TextModel(finalText, 2, false, 0, color, fontFamily, fontSize);
        }
    }

}
