/*
 * Gets weather for a named city from Open-Meteo in two steps: getPlace geocodes the name to the
 * first matching place, then its latitude and longitude are sent to the forecast service. Current
 * weather yields one Forecast for now, while the daily request yields one Forecast per returned
 * day through fillForecast. Numeric weather codes are mapped to the shared icon file names by
 * resolveCondition. The geocoding call goes through HttpUtils.getHttpPage, while the weather call
 * uses the inherited getPage.
 */
package sk.dorvedor.slideshow.weather;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.exception.UnsuccessfulRequestException;
import sk.dorvedor.slideshow.utils.HttpUtils;

public class OpenMeteoReader extends WeatherReader {

    /**
     * Finds one place using the Open Meteo geocoding API.
     */
    private JSONObject getPlace(String city) throws FileNotFoundException, JSONException, UnsuccessfulRequestException {
        // count=1 asks for a single match; %s is filled with the encoded city.
        final String place = "https://geocoding-api.open-meteo.com/v1/search?name="
                + "%s&"
                + "count=1";
        // The city is URL-encoded, so spaces or "&" in the name do not alter the query.
        final String encodedCity;
        try {
            encodedCity = URLEncoder.encode(city, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        final String httpResult = HttpUtils.getHttpPage(String.format(place, encodedCity));

        final JSONObject weatherObject = new JSONObject(httpResult);
        final JSONArray jsonArray = weatherObject.optJSONArray("results");
        // A reply without a "results" array is reported as a missing city; an empty array instead
        // fails at getJSONObject(0) with JSONException.
        if(jsonArray == null) {
            throw new FileNotFoundException("City '" + city + "' was not found");
        }
        return jsonArray
                .getJSONObject(0);
    }

    /**
     * Adds one forecast per day from the "daily" JSON object to the model.
     */
    private void fillForecast(WeatherModel weatherModel, JSONObject forecastObject) throws ParseException, JSONException {
        // Day strings such as "yyyy-MM-dd" are parsed in the default time zone to the start of
        // that day.
        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        final JSONArray timeArray = forecastObject.getJSONArray("time");
        final JSONArray weatherArray = forecastObject.getJSONArray("weathercode");
        final JSONArray minArray = forecastObject.getJSONArray("temperature_2m_min");
        final JSONArray maxArray = forecastObject.getJSONArray("temperature_2m_max");

        // The four arrays are read in parallel by index, with "time" setting the count; a shorter
        // companion array raises JSONException.
        for(int i = 0; i < timeArray.length(); i++) {
            final WeatherModel.Forecast forecast = new WeatherModel.Forecast();
            forecast.setCondition(resolveCondition(weatherArray.getInt(i)));
            forecast.setMinTemperature(minArray.getDouble(i));
            forecast.setMaxTemperature(maxArray.getDouble(i));
            final String day = timeArray.getString(i);
            forecast.setDay(format.parse(day));
            weatherModel.addForecast(forecast);
        }
    }

    /**
     * Codes share icons in groups, for example 45 and 48 both give "06_fog.png"; any unlisted code
     * is returned as its decimal text, so 4 gives "4".
     */
    private String resolveCondition(int code) {
        switch(code) {
        case 0:
            return "01_sunny.png";
        case 1:
            return "02_partly_sunny.png";
        case 2:
            return "03_partly_cloudy.png";
        case 3:
            return "04_cloudy.png";
        case 45:
        case 48:
            return "06_fog.png";
        case 51:
        case 53:
        case 61:
        case 80:
        case 81:
        case 82:
            return "07_showers.png";
        case 85:
        case 86:
            return "09_snow_showers.png";
        case 56:
        case 57:
            return "12_freezing_showers.png";
        case 55:
        case 63:
        case 65:
            return "08_rain.png";
        case 66:
        case 67:
            return "13_freezing_rain.png";
        case 71:
        case 77:
            return "09_snow_showers.png";
        case 73:
        case 75:
            return "10_snow.png";
        case 95:
        case 96:
        case 99:
            return "14_thunderstorms.png";
        default:
            return Integer.toString(code);
        }
    }

    @Override
    protected WeatherReaderClass getClazz() {
        return WeatherReaderClass.OPEN_METEO;
    }

    @Override
    protected WeatherModel processCurrentInternal(String city) throws FileNotFoundException, JSONException, UnsuccessfulRequestException {
        final JSONObject place = getPlace(city);
        // Coordinates are narrowed to float and later printed with four decimals.
        final float lat = (float) place.getDouble("latitude");
        final float lon = (float) place.getDouble("longitude");

        final String place2 = "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&current_weather=true";
        // Locale.US forces a dot as the decimal separator; in a locale that uses commas, a value
        // like 48.1486 would otherwise print as "48,1486" and break the query.
        final String httpResult = getPage(String.format(Locale.US, place2, lat, lon));

        final JSONObject weatherObject = new JSONObject(httpResult);
        final WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        // The label combines the geocoded name and country with the coordinates echoed in the
        // weather reply.
        weatherModel.setLocation(place.get("name") + ", " + place.get("country") + "; " + weatherObject.get("latitude") + ", " + weatherObject.get("longitude"));

        final JSONObject currentObject = weatherObject.getJSONObject("current_weather");
        final WeatherModel.Forecast forecast = new WeatherModel.Forecast();
        forecast.setCondition(resolveCondition(currentObject.getInt("weathercode")));
        forecast.setMinTemperature(currentObject.getDouble("temperature"));
        // Current weather has one temperature, so min and max are equal and the day is the moment
        // of the call.
        forecast.setMaxTemperature(forecast.getMinTemperature());
        forecast.setDay(new Date());
        weatherModel.addForecast(forecast);
        return weatherModel;
    }

    @Override
    protected WeatherModel processForecastInternal(String city) throws FileNotFoundException, ParseException, JSONException, UnsuccessfulRequestException {
        final JSONObject place = getPlace(city);
        final float lat = (float) place.getDouble("latitude");
        final float lon = (float) place.getDouble("longitude");

        // timezone=auto makes the service return day dates local to the place, which fillForecast
        // then parses.
        final String httpResult2 = getPage(String.format(Locale.US, "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&daily=weathercode,temperature_2m_max,temperature_2m_min&timezone=auto", lat, lon));

        final JSONObject weatherObject = new JSONObject(httpResult2);
        final WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        weatherModel.setLocation(place.get("name") + ", " + place.get("country") + "; " + weatherObject.get("latitude") + ", " + weatherObject.get("longitude"));
        fillForecast(weatherModel, weatherObject.getJSONObject("daily"));
        return weatherModel;
    }

}
