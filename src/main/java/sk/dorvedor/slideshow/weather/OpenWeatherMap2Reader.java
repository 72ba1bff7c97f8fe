/*
 * Reads the OpenWeatherMap five-day forecast in three-hour XML slots and folds consecutive slots
 * that share a calendar day into one Forecast per day. The key check, the XML download and the
 * numeric icon mapping come from the inherited getApiKey, getDocument and resolveCondition. The
 * forecast URL is built by getForecastUrl, and getClazz labels the reader as
 * OPEN_WEATHER_MAP_HOURLY.
 */
package sk.dorvedor.slideshow.weather;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.JDOMParseException;

public class OpenWeatherMap2Reader extends OpenWeatherMapReader {

    /**
     * Created once per reader instance and reused on every call to turn the date prefix of each
     * slot into a Date.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected String getForecastUrl(String city) throws MissingApiKeyException {
        // cnt=40 requests 40 three-hour slots, five days in total. The city is URL-encoded as
        // UTF-8.
        final String encodedCity;
        try {
            encodedCity = URLEncoder.encode(city, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return new StringBuilder("http://api.openweathermap.org/data/2.5/forecast?q=").append(encodedCity).append("&mode=xml&units=metric&cnt=40&APPID=")
                .append(getApiKey()).toString();
    }

    /**
     * Merges one slot into the day's running forecast: the minimum falls and the maximum rises as
     * needed, for example 3.0–7.0 merged with a slot of 2.0–6.0 gives 2.0–7.0. The condition is
     * overwritten each time, so the day keeps the symbol of its last slot.
     */
    private WeatherModel.Forecast parseForecast(WeatherModel.Forecast forecast, Element forecastTime, Element forecastSymbol) {
        final double minTemp = Double.parseDouble(forecastTime.getAttributeValue("min"));
        final double maxTemp = Double.parseDouble(forecastTime.getAttributeValue("max"));

        final int value = Integer.parseInt(forecastSymbol.getChild("symbol").getAttributeValue("number"));

        if(forecast == null) {
            forecast = new WeatherModel.Forecast();
            forecast.setMinTemperature(minTemp);
            forecast.setMaxTemperature(maxTemp);
        } else {
            if(minTemp < forecast.getMinTemperature()) {
                forecast.setMinTemperature(minTemp);
            }
            if(maxTemp > forecast.getMaxTemperature()) {
                forecast.setMaxTemperature(maxTemp);
            }
        }
        forecast.setCondition(resolveCondition(value));
        return forecast;
    }

    @Override
    protected WeatherReaderClass getClazz() {
        return WeatherReaderClass.OPEN_WEATHER_MAP_HOURLY;
    }

    @Override
    protected WeatherModel processForecastInternal(String city) throws IOException, ParseException, JDOMParseException, MissingApiKeyException {
        final WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        final Document parent = getDocument(getForecastUrl(city));
        final Element forecast = parent.getRootElement();
        weatherModel.setLocation(forecast.getChild("location").getChildText("name"));

        Date currentDay = null;
        WeatherModel.Forecast forecastDay = null;
        // JDOM's getChildren returns a raw List, hence the cast to List<Element>.
        for(Element actualElement : (List<Element>) forecast.getChild("forecast").getChildren("time")) {
            // The first ten characters of the "from" attribute are the yyyy-MM-dd part, so all
            // slots from the same date compare equal.
            final Date newDay = dateFormat.parse(actualElement.getAttribute("from").getValue().substring(0, 10));
            // When the date changes, the finished day is added and a fresh forecast starts; slots
            // must arrive in date order, or a date that reappears is added as a second entry.
            if(currentDay != null && !currentDay.equals(newDay)) {
                weatherModel.addForecast(forecastDay);
                forecastDay = null;
            }
            final Element temperature = actualElement.getChild("temperature");
            forecastDay = parseForecast(forecastDay, temperature, actualElement);
            forecastDay.setDay(newDay);
            currentDay = newDay;
        }
        // The final day is added after the loop; an empty feed yields no forecasts.
        if(forecastDay != null) {
            weatherModel.addForecast(forecastDay);
        }
        return weatherModel;
    }

}
