/*
 * Fetches current conditions or a seven-day simple forecast for a named city from the HERE weather
 * report API and turns the JSON reply into a WeatherModel. Both fetch methods read the key from
 * UserSettings and stop early if it is empty. They then choose the URL form by the shape of the
 * key, download the page with the inherited getPage and walk a fixed JSON path. Every HERE icon
 * name passes through resolveCondition, which maps it to the shared numbered icon file names also
 * used by the other readers.
 */
package sk.dorvedor.slideshow.weather;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.exception.UnsuccessfulRequestException;
import sk.dorvedor.slideshow.settings.UserSettings;

public class HereWeatherReader extends WeatherReader {

    /**
     * Parses a single daily forecast entry of the HERE response.
     */
    private WeatherModel.Forecast parseForecast(JSONObject forecastObject, DateFormat format) throws ParseException, JSONException {
        // Each daily entry becomes one Forecast holding the mapped icon, the low and high
        // temperatures and the parsed day; any missing key raises JSONException.
        final WeatherModel.Forecast forecast = new WeatherModel.Forecast();
        forecast.setCondition(resolveCondition(forecastObject.getString("iconName")));
        forecast.setMinTemperature(forecastObject.getDouble("lowTemperature"));
        forecast.setMaxTemperature(forecastObject.getDouble("highTemperature"));
        final String day = forecastObject.getString("utcTime");
        // DateFormat.parse(String) reads only the leading text that matches the pattern, so
        // anything after the seconds in utcTime is ignored and the value is read in the format's
        // default time zone.
        forecast.setDay(format.parse(day));
        return forecast;
    }

    /**
     * Translates HERE condition to default icon.
     * 
     * @param iconName icon name to translate
     * @return icon for the given condition, or the icon name itself if unknown
     */
    private String resolveCondition(String iconName) {
        // Many HERE names collapse into fourteen numbered icon files, and the night_ variants
        // share the daytime icons; for example, "night_partly_cloudy" gives "02_partly_sunny.png"
        // and "hail" gives "13_freezing_rain.png".
        switch(iconName) {
        case "sunny":
        case "clear":
        case "night_clear":
            return "01_sunny.png";
        case "mostly_sunny":
        case "mostly_clear":
        case "more_sun_than_clouds":
        case "passing_clounds":
        case "afternoon_clouds":
        case "morning_clouds":
        case "high_level_clouds":
        case "partly_sunny":
        case "decreasing_cloudiness":
        case "clearing_skies":
        case "high_clouds":
        case "night_mostly_clear":
        case "night_passing_clouds":
        case "night_scattered_clouds":
        case "night_partly_cloudy":
        case "night_afternoon_clouds":
        case "night_morning_clouds":
        case "night_broken_clouds":
        case "night_decreasing_cloudiness":
        case "night_clearing_skies":
        case "night_high_level_clouds":
        case "night_high_clouds":
            return "02_partly_sunny.png";
        case "scattered_clouds":
        case "partly_cloudy":
        case "a_mixture_of_sun_and_clouds":
        case "increasing_cloudiness":
        case "breaks_of_sun_late":
        case "broken_clouds":
        case "more_clouds_than_sun":
        case "mostly_cloudy":
        case "low_clouds":
        case "night_mostly_cloudy":
        case "overcast":
            return "03_partly_cloudy.png";
        case "cloudy":
            return "04_cloudy.png";
        case "hazy_sunshine":
        case "early_fog_followed_by_sunny_skies":
            return "05_hazy_sun.png";
        case "early_fog":
        case "light_fog":
        case "fog":
        case "dense_fog":
        case "ice_fog":
        case "night_haze":
        case "night_smoke":
        case "night_low_level_haze":
        case "haze":
        case "smoke":
        case "low_level_haze":
            return "06_fog.png";
        case "scattered_showers":
        case "a_few_showers":
        case "light_showers":
        case "passing_showers":
        case "rain_showers":
        case "showers":
        case "light_rain":
        case "numerous_showers":
        case "showery":
        case "showers_early":
        case "showers_late":
        case "sprinkles":
        case "sprinkles_early":
        case "light_rain_early":
        case "sprinkles_late":
        case "light_rain_late":
        case "drizzle":
        case "night_scattered_showers":
        case "night_a_few_showers":
        case "night_light_showers":
        case "night_passing_showers":
        case "night_rain_showers":
        case "night_sprinkles":
        case "night_showers":
            return "07_showers.png";
        case "rain":
        case "heavy_rain":
        case "lots_of_rain":
        case "tons_of_rain":
        case "rain_late":
        case "rain_early":
        case "heavy_rain_early":
        case "tornado":
        case "tropical_storm":
        case "hurricane":
        case "heavy_rain_late":
        case "flash_floods":
        case "flood":
        case "sandstorm":
        case "duststorm":
            return "08_rain.png";
        case "light_snow_showers":
        case "light_snow":
        case "light_snow_early":
        case "light_snow_late":
        case "snow_showers_late":
        case "snow_showers_early":
            return "09_snow_showers.png";
        case "snow":
        case "moderate_snow":
        case "snow_early":
        case "snow_late":
        case "heavy_snow":
        case "heavy_snow_early":
        case "heavy_snow_late":
        case "snowstorm":
        case "blizzard":
        case "scattered_flurries":
        case "snow_flurries":
        case "snow_showers":
        case "flurries_early":
        case "flurries_late":
            return "10_snow.png";
        case "sleet":
        case "snow_rain_mix":
            return "11_rain_with_snow.png";
        case "light_freezing_rain":
        case "light_mixture_of_precip":
        case "light_icy_mix_early":
        case "light_icy_mix_late":
            return "12_freezing_showers.png";
        case "freezing_rain":
        case "icy_mix":
        case "mixture_of_precip":
        case "heavy_mixture_of_precip":
        case "snow_changing_to_rain":
        case "snow_changing_to_an_icy_mix":
        case "an_icy_mix_changing_to_snow":
        case "an_icy_mix_changing_to_rain":
        case "rain_changing_to_snow":
        case "rain_changing_to_an_icy_mix":
        case "icy_mix_early":
        case "icy_mix_late":
        case "hail":
            return "13_freezing_rain.png";
        case "strong_thunderstorms":
        case "severe_thunderstorms":
        case "thunderstorms":
        case "tstorms_early":
        case "tstorms_late":
        case "tstorms":
        case "thundershowers":
        case "isolated_tstorms_late":
        case "scattered_tstorms_late":
        case "widely_scattered_tstorms":
        case "isolated_tstorms":
        case "a_few_tstorms":
        case "scattered_tstorms":
        case "night_widely_scattered_tstorms":
        case "night_isolated_tstorms":
        case "night_a_few_tstorms":
        case "night_scattered_tstorms":
        case "night_tstorms":
            return "14_thunderstorms.png";
        // "cw_no_report_icon" and any name not listed above return the name unchanged, so callers
        // can receive a value that is not one of the numbered files.
        case "cw_no_report_icon":
        default:
            return iconName;
        }
    }

    @Override
    protected WeatherReaderClass getClazz() {
        return WeatherReaderClass.HERE_DESTINATION_WEATHER;
    }

    @Override
    protected WeatherModel processCurrentInternal(String city) throws UnsupportedEncodingException, JSONException, UnsuccessfulRequestException, MissingApiKeyException {
        // An empty key throws before any URL is built or any request is sent.
        final String apiKey = UserSettings.WEATHER_API_KEY.getString();
        if(apiKey.isEmpty()) {
            throw MissingApiKeyException.forHere();
        }
        String reportUrl;
        // A key containing a colon is split into an app_id and app_code pair for the first host;
        // for example, "abc:xyz" sends app_id=abc and app_code=xyz. Any other key is sent whole as
        // the apiKey parameter to the second host.
        if(apiKey.contains(":")) {
            final String[] split = apiKey.split(":");
            reportUrl = "https://weather.api.here.com/weather/1.0/report.json?"
                    + "product=observation"
                    + "&name=" + URLEncoder.encode(city, "UTF-8")
                    + "&app_id=" + split[0]
                    + "&app_code=" + split[1];
        } else {
            reportUrl = "https://weather.ls.hereapi.com/weather/1.0/report.json?"
                    + "product=observation"
                    + "&name=" + URLEncoder.encode(city, "UTF-8")
                    + "&apiKey=" + apiKey;
        }

        // The body is parsed as JSON; a missing key anywhere along observations, location and the
        // first element raises JSONException.
        final String httpResult = getPage(reportUrl);
        final JSONObject jsonObject = new JSONObject(httpResult);
        // Only the first matching location is used, even if the name matches several places.
        final JSONObject location = jsonObject
                .getJSONObject("observations")
                .getJSONArray("location")
                .getJSONObject(0);

        final WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        // The label is "city, country"; JSONObject.get throws if either key is absent.
        weatherModel.setLocation(location.get("city") + ", " + location.get("country"));

        final JSONArray observations = location.getJSONArray("observation");
        // Only the first observation of that location is read.
        final JSONObject observation = observations.getJSONObject(0);
        final WeatherModel.Forecast forecast = new WeatherModel.Forecast();
        forecast.setCondition(resolveCondition(observation.getString("iconName")));
        // An observation carries a single temperature, so min and max both hold it, and the day is
        // set to the moment of the call.
        forecast.setMinTemperature(observation.getDouble("temperature"));
        forecast.setMaxTemperature(forecast.getMinTemperature());
        forecast.setDay(new java.util.Date());
        weatherModel.addForecast(forecast);
        return weatherModel;
    }

    @Override
    protected WeatherModel processForecastInternal(String city) throws UnsupportedEncodingException, ParseException, JSONException, UnsuccessfulRequestException, MissingApiKeyException {
        // Uses the same empty-key check and URL choice as the current-weather request, but asks
        // for the forecast_7days_simple product.
        final String apiKey = UserSettings.WEATHER_API_KEY.getString();
        if(apiKey.isEmpty()) {
            throw MissingApiKeyException.forHere();
        }
        String reportUrl;
        if(apiKey.contains(":")) {
            final String[] split = apiKey.split(":");
            reportUrl = "https://weather.api.here.com/weather/1.0/report.json?"
                    + "product=forecast_7days_simple"
                    + "&name=" + URLEncoder.encode(city, "UTF-8")
                    + "&app_id=" + split[0]
                    + "&app_code=" + split[1];
        } else {
            reportUrl = "https://weather.ls.hereapi.com/weather/1.0/report.json?"
                    + "product=forecast_7days_simple"
                    + "&name=" + URLEncoder.encode(city, "UTF-8")
                    + "&apiKey=" + apiKey;
        }

        final String httpResult = getPage(reportUrl);
        final JSONObject jsonObject = new JSONObject(httpResult);
        // The forecast reply nests the location under dailyForecasts.forecastLocation rather than
        // under observations.
        final JSONObject location = jsonObject
                .getJSONObject("dailyForecasts")
                .getJSONObject("forecastLocation");

        final WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        weatherModel.setLocation(location.get("city") + ", " + location.get("country"));

        final JSONArray forecasts = location.getJSONArray("forecast");
        // One format instance is created per call and shared by every entry parsed in the loop
        // below.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Adds one Forecast per array entry, in response order; an empty array leaves the model
        // with a location and no forecasts.
        for(int i = 0; i < forecasts.length(); i++) {
            final JSONObject forecastObject = forecasts.getJSONObject(i);
            weatherModel.addForecast(parseForecast(forecastObject, format));
        }
        return weatherModel;
    }

}
