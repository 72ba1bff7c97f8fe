package sk.dorvedor.slideshow.weather;

/**
 * What a weather panel shows: the weather now, or a forecast for the next days.
 */
public enum WeatherType {
    CURRENT,
    /**
     * Every type other than CURRENT is read with processForecastInternal.
     */
    FORECAST
}
