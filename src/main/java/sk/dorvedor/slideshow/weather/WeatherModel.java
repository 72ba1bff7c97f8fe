package sk.dorvedor.slideshow.weather;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Weather of one place as read from a weather service: one forecast per day (or one for now).
 */
@Getter
@Setter
public class WeatherModel {

    /** Time the data was read, in milliseconds. */
    private long timestamp;
    private String location;
    /**
     * The field is final, so Lombok makes only a getter. Forecasts are added through addForecast.
     */
    private final List<Forecast> forecast = new ArrayList<>();

    public void addForecast(final Forecast day) {
        forecast.add(day);
    }

    /**
     * Weather of one day: the icon file name of its condition and the temperature range in
     * degrees Celsius.
     */
    @Getter
    @Setter
    public static class Forecast {
        /**
         * For current weather this is the time of reading.
         */
        private Date day;
        private String condition;
        private double minTemperature;
        private double maxTemperature;
    }
}
