/*
 * Draws the current time, the current date, or both into a new bitmap of the panel size. The
 * constructor builds one formatter for each part from the parameters; a missing or empty format
 * turns that part off. getBitmap formats a single Date for both parts, so the time and the date
 * always agree. When both parts are shown, the time fills the top three quarters and the date
 * fills the bottom quarter. A part shown alone fills the whole panel inside margins of 1/30.
 */
package sk.dorvedor.slideshow.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import sk.dorvedor.slideshow.utils.ColorUtils;
import sk.dorvedor.slideshow.utils.FontUtils;
import sk.dorvedor.slideshow.utils.MediaUtilsImpl;
import sk.dorvedor.slideshow.utils.Rectangle;

/**
 * Panel that displays current date and time in configured locale and format
 */
public class DateTimePanel extends Panel {

    private final DateFormat timeFormat;
    private final DateFormat dateFormat;
    private final boolean boldTime;
    /**
     * Reused across calls; getBitmap resets its size and style each time.
     */
    private final Paint paint = new Paint();

    public DateTimePanel(int width, int height, Map<String, String> params) {
        super(width, height);
        Locale locale = new Locale(params.get("locale"));
        paint.setColor(ColorUtils.parseColorRGBA(params.get("textColor")));
        paint.setAntiAlias(true);
        paint.setTypeface(FontUtils.getTypeface(params.get("fontFamily")));

        // Time format
        String timeFormatString = params.get("timeFormat");
        if (timeFormatString != null && !timeFormatString.isEmpty()) {
            timeFormat = new SimpleDateFormat(timeFormatString, locale);
        } else {
            timeFormat = null;
        }

        // Date format
        String dateFormatString = params.get("dateFormat");
        if (dateFormatString != null && !dateFormatString.isEmpty()) {
            dateFormat = new SimpleDateFormat(dateFormatString, locale);
        } else {
            dateFormat = null;
        }

        // Time is bold by default
        boldTime = !"false".equalsIgnoreCase(params.get("boldTime"));
    }

    public Bitmap getBitmap() {
        Date now = new Date();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The starting text size is the full panel height. A date drawn without a time keeps this
        // size.
        paint.setTextSize(height);

        // Time
        if (timeFormat != null) {
            // Typeface.create derives bold or normal from the current typeface. It is set on every
            // call because the date step below resets the style to normal.
            paint.setTypeface(Typeface.create(paint.getTypeface(), boldTime ? Typeface.BOLD : Typeface.NORMAL));
            // Example for a 600x300 panel: left 20, top 10, width 560. The height is 215 when a
            // date follows and 280 when the time is alone.
            Rectangle rect = new Rectangle(width / 30, height / 30, width - width / 15,
                    dateFormat == null ? height - height / 15 : height * 3 / 4 - height / 30);
            MediaUtilsImpl.drawTextInRectangle(canvas, timeFormat.format(now), paint, rect);
            // Shrinks the text to a fifth of the height for the smaller date line under the time.
            paint.setTextSize(height / 5f);
        }

        // Date
        if (dateFormat != null) {
            paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.NORMAL));
            String date = dateFormat.format(now);
            // Upper-cases only the first character, so a date that starts with a lowercase day or
            // month name begins with a capital.
            date = String.valueOf(date.charAt(0)).toUpperCase() + date.substring(1);
            Rectangle rect;
            if (timeFormat == null) {
                rect = new Rectangle(width / 30, height / 30, width - width / 15, height - height / 15);
            } else {
                // For height 300 this gives top 225 and height 65 (75 minus a margin of 10).
                rect = new Rectangle(width / 30, height * 3 / 4, width - width / 15, height / 4 - height / 30);
            }
            MediaUtilsImpl.drawTextInRectangle(canvas, date, paint, rect);
        }

        return bitmap;
    }

}
