package sk.dorvedor.slideshow.weather;

/**
 * Weather service used by the weather panels (setting WEATHER_CLASS).
 */
public enum WeatherReaderClass {
    /**
     * Each constant is compared with the readers' getClazz(). A constant with no reader gives no
     * weather.
     */
    HERE_DESTINATION_WEATHER,
    OPEN_METEO,
    OPEN_WEATHER_MAP_HOURLY
}
