package sk.dorvedor.slideshow.weather;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.exception.UnsuccessfulRequestException;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * Base of the weather service readers. Results are cached per service, type and city; a cached
 * result older than an hour is read again, and kept if reading fails. The cache is also cleared
 * by a timer.
 */
public abstract class WeatherReader {

    private static final Logger LOG = LoggerFactory.getLogger(WeatherReader.class);
    /**
     * One hour.
     */
    private static final long MAX_AGE_MS = 3600000L;
    private static final Map<String, WeatherModel> CACHE = new HashMap<>();
    /**
     * Holds one reader per service; getWeather picks the one whose getClazz() equals the setting.
     */
    private static final List<WeatherReader> READERS = Arrays.asList(
            new HereWeatherReader(), new OpenMeteoReader(), new OpenWeatherMap2Reader());

    /**
     * @return service this reader reads from
     */
    protected abstract WeatherReaderClass getClazz();

    /**
     * @return weather now, as a model with a single forecast
     */
    protected abstract WeatherModel processCurrentInternal(String city) throws Exception;

    /**
     * @return forecast for the next days
     */
    protected abstract WeatherModel processForecastInternal(String city) throws Exception;

    /**
     * Reads a page of the weather service.
     */
    protected String getPage(final String url) throws UnsuccessfulRequestException {
        return HttpUtils.getHttpPage(url);
    }

    /**
     * Date format of a weather panel's text: the day, then the minimum and maximum temperature
     * (the text becomes a format string with two decimal numbers after the date is put in).
     */
    public static String getDefaultWeatherText(final boolean fahrenheit) {
        // The quoted part is literal for the date format. After the date goes in, "Monday %.0f /
        // %.0f °C" is formatted with 12.3 and 20.7 to "Monday 12 / 21 °C".
        return "EEEE' %.0f / %.0f \u00B0" + (fahrenheit ? "F" : "C") + "'";
    }

    /**
     * @return weather of the city from the service set in WEATHER_CLASS, or null if it can't be read
     */
    public static synchronized WeatherModel getWeather(final String city, final WeatherType weatherType) {
        final WeatherReaderClass clazz = UserSettings.WEATHER_CLASS.getEnum(WeatherReaderClass.class);
        // The service is part of the key, so changing WEATHER_CLASS never returns another
        // service's data.
        final String key = clazz + "|" + weatherType + "|" + city;
        WeatherModel model = CACHE.get(key);
        if (model != null && System.currentTimeMillis() - model.getTimestamp() < MAX_AGE_MS) {
            return model;
        }
        // When no reader matches or reading fails, model is still the stale cached value, or null.
        for (WeatherReader reader : READERS) {
            if (reader.getClazz() == clazz) {
                try {
                    model = weatherType == WeatherType.CURRENT
                            ? reader.processCurrentInternal(city)
                            : reader.processForecastInternal(city);
                    CACHE.put(key, model);
                } catch (UnsuccessfulRequestException ex) {
                    // The message holds the address with the API key, so only the code is logged
                    LOG.warn("Can't read weather for '{}' from {}: request failed with code {}", city, clazz, ex.getCode());
                } catch (Exception ex) {
                    LOG.warn("Can't read weather for '{}' from {}: {}", city, clazz, ex.toString());
                }
            }
        }
        return model;
    }

    /**
     * Drops all cached weather.
     */
    public static synchronized void clearCache() {
        CACHE.clear();
    }
}
