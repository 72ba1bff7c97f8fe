/*
 * Draws current weather or a forecast for a city into a bitmap. The constructor turns the
 * weatherText template into a SimpleDateFormat. Each day's label is produced by formatting the
 * date first and then passing the result to String.format, which fills in the minimum and maximum
 * temperatures. paint lays out up to numDays cells in a grid under an optional heading band one
 * tenth of the height tall. drawWeatherForDay places a centred icon from the classpath in each
 * cell, with text beneath it. getBitmap fetches the model each time; a null model gives an empty
 * bitmap.
 */
package sk.dorvedor.slideshow.panel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.utils.ColorUtils;
import sk.dorvedor.slideshow.utils.FontUtils;
import sk.dorvedor.slideshow.utils.MediaUtilsImpl;
import sk.dorvedor.slideshow.utils.Rectangle;
import sk.dorvedor.slideshow.weather.WeatherModel;
import sk.dorvedor.slideshow.weather.WeatherReader;
import sk.dorvedor.slideshow.weather.WeatherType;

/**
 * Panel displaying current and forecast weather.
 */
public class WeatherPanel extends Panel {

    private static final Logger LOG = LoggerFactory.getLogger(WeatherPanel.class);

    private final String city;
    private final boolean fahrenheit;
    private final DateFormat dateTimeFormat;
    private final Paint paint = new Paint();
    private final WeatherType weatherType;
    private final String iconStyle;
    private final int numDays;
    private final int columns;
    private final float rows;
    private final boolean showIcon;
    /**
     * Not final because the constructor sets it to null when the value is blank.
     */
    private String textBefore;

    /**
     * Gets a bitmap or null on error
     */
    private Bitmap getWeatherIconBitmap(String type) {
        // Check if weather icons exists for given condition
        URL fileUrl = WeatherPanel.class.getClassLoader().getResource("weather/" + iconStyle + "/" + type);
        // A missing resource is logged and returns null. drawWeatherForDay then draws text only.
        if (fileUrl == null) {
            LOG.error("Picture for style '{}' and condition '{}' doesn't exist", iconStyle, type);
            return null;
        }

        try (InputStream is = fileUrl.openStream()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Disabling density scaling keeps the source pixel size, and ARGB_8888 keeps
            // transparency. Resizing happens later, when the bitmap is drawn into its target
            // rectangle.
            options.inPreferQualityOverSpeed = true;
            options.inDither = false;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            if (bitmap == null) {
                LOG.error("Can't load picture for style '{}' and condition '{}'", iconStyle, type);
                return null;
            }
            return bitmap;
        } catch (Exception ex) {
            LOG.error("Can't load picture for style '{}' and condition '{}'", iconStyle, type, ex);
            return null;
        }
    }

    /**
     * Creates new weather panel
     */
    public WeatherPanel(int width, int height, Map<String, String> params) {
        super(width, height);
        fahrenheit = "true".equalsIgnoreCase(params.get("fahrenheit"));
        String weatherText = params.get("weatherText");
        if (weatherText == null) {
            weatherText = WeatherReader.getDefaultWeatherText(fahrenheit);
        } else {
            // %d would throw with the double temperatures. %.0f prints them as whole numbers, for
            // example 21.6 as "22".
            weatherText = weatherText.replace("%d", "%.0f"); // Convert %d to %.0f because %d supports only integers
        }
        dateTimeFormat = new SimpleDateFormat(weatherText, new Locale(params.get("locale")));
        city = params.get("weatherCity");
        paint.setColor(ColorUtils.parseColorRGBA(params.get("textColor")));
        paint.setAntiAlias(true);
        paint.setTypeface(FontUtils.getTypeface(params.get("fontFamily")));
        weatherType = params.containsKey("weatherType") ? WeatherType.valueOf(params.get("weatherType"))
                : WeatherType.FORECAST;
        if (weatherType == WeatherType.CURRENT) {
            // Current weather
            numDays = 1;
            columns = 1;
        } else {
            // Forecast
            numDays = params.containsKey("numDays") ? Math.min(Integer.parseInt(params.get("numDays")), 4) : 4;
            columns = params.containsKey("columns") ? Integer.parseInt(params.get("columns")) : 1;
        }
        iconStyle = params.containsKey("weatherIcon") ? params.get("weatherIcon") : "default";

        // Text before
        textBefore = params.get("textBefore");
        // Whitespace-only text counts as absent, so no heading band is reserved for it.
        if (textBefore != null && textBefore.trim().isEmpty()) {
            textBefore = null;
        }
        // The icon style "none" turns icons off and switches to large text-only cells.
        showIcon = !iconStyle.equals("none");
        // The number of rows is numDays divided by columns, rounded up. For example, 4 days in 3
        // columns gives (4+2)/3 = 2. It is stored as a float so the cell height is divided before
        // being truncated.
        rows = roundUp(numDays, columns);
    }

    private static int roundUp(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    private void paint(Bitmap bitmap, WeatherModel weatherModel) {
        Canvas c = new Canvas(bitmap);
        if (textBefore != null && !textBefore.isEmpty()) {
            paint.setTextSize(height / 5f);
            MediaUtilsImpl.drawTextInRectangle(c, textBefore, paint,
                    new Rectangle(width / 30, 0, width - width / 15, height / 10));
        }
        if (weatherModel == null || weatherModel.getForecast().isEmpty()) {
            return;
        }

        // For height 400 with a heading and 2 rows: topOffset 40, so each cell is (400-40)/2 = 180
        // tall.
        int topOffset = this.textBefore == null ? 0 : height / 10;
        int panelWidth = width / columns;
        int panelHeight = (int) ((height - topOffset) / rows);

        // get(i) needs the forecast list to hold at least numDays entries.
        for (int i = 0; i < numDays; i++) {
            // Text size
            paint.setTextSize(showIcon ? (height / 5) : (int) (height / 1.2));

            // Draw weather for the day
            WeatherModel.Forecast f = weatherModel.getForecast().get(i);
            // Fills the grid row by row. For example, with 3 columns, day 3 lands in column 0 of
            // row 1.
            drawWeatherForDay(f, c, paint, (i % columns) * panelWidth, (i / columns) * panelHeight + topOffset, panelWidth, panelHeight);
        }
    }

    private static double toFahrenheit(double temp) {
        // For example, 20 °C becomes 20*9/5+32 = 68 °F.
        return temp * 9 / 5 + 32;
    }

    private void drawWeatherForDay(WeatherModel.Forecast f, Canvas c, Paint paint, int left, int top, int width, int height) {
        String day = dateTimeFormat.format(f.getDay());
        day = String.valueOf(day.charAt(0)).toUpperCase() + day.substring(1);
        // The first placeholder receives the minimum and the second the maximum, each converted
        // when Fahrenheit is selected.
        day = String.format(day,
                fahrenheit ? toFahrenheit(f.getMinTemperature()) : f.getMinTemperature(),
                fahrenheit ? toFahrenheit(f.getMaxTemperature()) : f.getMaxTemperature()
        );

        int iconTop;
        int iconSize = 0;
        if (showIcon) {
            // Icon
            Bitmap iconBitmap = getWeatherIconBitmap(f.getCondition());
            if (iconBitmap != null) {
                // The icon is a square no larger than the cell width or three quarters of its
                // height. It is centred with a gap of a fifth of the height left for text. For a
                // 200x180 cell: size 135, gap 36, so the icon starts 4 pixels below the cell top.
                iconSize = Math.min(width, height * 3 / 4);
                int gap = height / 5;
                iconTop = top + (height - iconSize - gap) / 2;
                int iconLeft = left + (width - iconSize) / 2;
                c.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()),
                        new Rect(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize), paint);
            } else {
                // When the icon fails to load, iconTop equals top and iconSize stays 0. A cell at
                // the top edge then puts its text a third of the way down, and other rows put it
                // at the cell top.
                iconTop = top;
            }
        } else {
            // The +1 keeps iconTop non-zero even for the top row. The text rectangle then starts
            // at top+1 and spans height-2 instead of using the one-third offset.
            iconTop = top + 1;
        }

        // Text
        Rectangle rect = new Rectangle(left + width / 30, iconTop != 0 ? iconTop + iconSize : top + height / 3,
                width - (width / 15), showIcon ? height / 7 : height - 2);
        // With an icon, the text sits directly under it in a band a seventh of the cell height
        // tall.
        MediaUtilsImpl.drawTextInRectangle(c, day, paint, rect);
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The weather is fetched on every call. A null model leaves the new bitmap blank.
        WeatherModel weatherModel = WeatherReader.getWeather(city, weatherType);
        if (weatherModel != null) {
            paint(bitmap, weatherModel);
        }
        return bitmap;
    }

}
