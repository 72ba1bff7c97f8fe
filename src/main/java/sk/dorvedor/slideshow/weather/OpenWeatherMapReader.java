package sk.dorvedor.slideshow.weather;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.JDOMParseException;
import org.jdom.input.SAXBuilder;

import sk.dorvedor.slideshow.exception.UnsuccessfulRequestException;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Common part of the OpenWeatherMap readers (XML mode): API key, current weather and the mapping
 * of OpenWeatherMap condition codes to the weather icons.
 */
public abstract class OpenWeatherMapReader extends WeatherReader {

    /**
     * @return address of the forecast for the city
     */
    protected abstract String getForecastUrl(String city) throws MissingApiKeyException;

    protected String getApiKey() throws MissingApiKeyException {
        final String apiKey = UserSettings.WEATHER_API_KEY.getString();
        if (apiKey == null || apiKey.isEmpty()) {
            throw MissingApiKeyException.forOpenWeatherMap();
        }
        return apiKey;
    }

    /**
     * Reads and parses an XML page.
     */
    protected Document getDocument(final String url) throws IOException, JDOMParseException {
        final String page;
        try {
            page = getPage(url);
        } catch (UnsuccessfulRequestException ex) {
            // The message of the cause holds the address with the API key
            throw new IOException("Request failed with code " + ex.getCode(), ex);
        }
        try {
            final SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return builder.build(new StringReader(page));
        } catch (JDOMParseException ex) {
            throw ex;
        } catch (JDOMException ex) {
            throw new JDOMParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Translates an OpenWeatherMap condition code to an icon file name; unknown codes are returned
     * as their decimal string, which matches no icon.
     */
    protected String resolveCondition(final int code) {
        if (code >= 200 && code < 300) {
            return "14_thunderstorms.png";
        } else if (code >= 300 && code < 400) {
            return "07_showers.png";
        } else if (code == 511) {
            return "13_freezing_rain.png";
        } else if (code >= 502 && code <= 504) {
            return "08_rain.png";
        } else if (code >= 500 && code < 600) {
            return "07_showers.png";
        } else if (code == 600 || code >= 620 && code < 700) {
            return "09_snow_showers.png";
        } else if (code == 601 || code == 602) {
            return "10_snow.png";
        } else if (code >= 611 && code <= 616) {
            return "11_rain_with_snow.png";
        } else if (code == 721) {
            return "05_hazy_sun.png";
        } else if (code >= 700 && code < 800) {
            return "06_fog.png";
        }
        switch (code) {
            case 800:
                return "01_sunny.png";
            case 801:
                return "02_partly_sunny.png";
            case 802:
            case 803:
                return "03_partly_cloudy.png";
            case 804:
                return "04_cloudy.png";
            default:
                return Integer.toString(code);
        }
    }

    @Override
    protected WeatherModel processCurrentInternal(final String city) throws IOException, JDOMParseException, MissingApiKeyException {
        final Element current = getDocument("http://api.openweathermap.org/data/2.5/weather?q=" + URLEncoder.encode(city, "UTF-8")
                + "&mode=xml&units=metric&APPID=" + getApiKey()).getRootElement();
        final WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        final Element cityElement = current.getChild("city");
        weatherModel.setLocation(cityElement.getAttributeValue("name") + ", " + cityElement.getChildText("country"));

        final WeatherModel.Forecast forecast = new WeatherModel.Forecast();
        forecast.setCondition(resolveCondition(Integer.parseInt(current.getChild("weather").getAttributeValue("number"))));
        // Current weather has a single temperature, so min and max are equal
        forecast.setMinTemperature(Double.parseDouble(current.getChild("temperature").getAttributeValue("value")));
        forecast.setMaxTemperature(forecast.getMinTemperature());
        forecast.setDay(new java.util.Date());
        weatherModel.addForecast(forecast);
        return weatherModel;
    }
}
