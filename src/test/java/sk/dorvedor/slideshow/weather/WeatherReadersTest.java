package sk.dorvedor.slideshow.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.LoopbackHttpServer;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.gui.PlaylistPanel;
import sk.dorvedor.slideshow.panel.WeatherPanel;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * The weather item: each weather service's reader gets its answer, in the format its code reads,
 * from a server on loopback, and the item draws the result. The readers name fixed hosts and have
 * no setting for them, so this test (only) redirects the app's HTTP client to the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherReadersTest {

    private static final String SEARCH = "/v1/search";
    private static final String METEO = "/v1/forecast";
    private static final String OWM_NOW = "/data/2.5/weather";
    private static final String OWM_DAYS = "/data/2.5/forecast";
    private static final String HERE = "/weather/1.0/report.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackHttpServer server;
    private final List<HttpUrl> asked = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackHttpServer();
        final int port = HttpUrl.get(server.put("/", new byte[0])).port();
        // Every request for another host goes to the loopback server, path and query kept.
        final Interceptor redirect = chain -> {
            final HttpUrl url = chain.request().url();
            if ("127.0.0.1".equals(url.host())) {
                return chain.proceed(chain.request());
            }
            asked.add(url);
            return chain.proceed(chain.request().newBuilder()
                    .url(url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build());
        };
        final Field interceptors = OkHttpClient.class.getDeclaredField("interceptors");
        interceptors.setAccessible(true);
        interceptors.set(HttpUtils.getDefaultFastClient(), Collections.singletonList(redirect));
        WeatherReader.clearCache();
    }

    @After
    public void tearDown() {
        server.close();
        DatabaseManager.closeDatabase();
    }

    /** The last address asked for with the path. */
    private HttpUrl asked(final String path) {
        HttpUrl last = null;
        for (HttpUrl url : asked) {
            last = path.equals(url.encodedPath()) ? url : last;
        }
        assertNotNull(path, last);
        return last;
    }

    private void serve(final String path, final String body) {
        server.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    private static final String PLACE = "{\"results\": [{\"name\": \"Bratislava\", \"country\": \"Slovakia\","
            + " \"latitude\": 48.14816, \"longitude\": 17.10674}]}";

    private static final String METEO_DAYS = "{\"latitude\": 48.14, \"longitude\": 17.1, \"daily\": {"
            + "\"time\": [\"2026-05-01\", \"2026-05-02\", \"2026-05-03\", \"2026-05-04\"],"
            + "\"weathercode\": [0, 61, 95, 3],"
            + "\"temperature_2m_max\": [19.5, 15.2, 22.8, 18.0],"
            + "\"temperature_2m_min\": [8.2, 9.0, 10.1, 7.5]}}";

    /** Days of a forecast as "date icon min/max". */
    private static String days(final WeatherModel model) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        final StringBuilder result = new StringBuilder();
        for (WeatherModel.Forecast day : model.getForecast()) {
            result.append(format.format(day.getDay())).append(' ').append(day.getCondition()).append(' ')
                    .append(day.getMinTemperature()).append('/').append(day.getMaxTemperature()).append('\n');
        }
        return result.toString();
    }

    /** The weather bitmap the panel shows: drawn on a transparent ground, the size of the panel. */
    private static Bitmap shownWeather(final View view, final PlaylistPanel panel) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            return bitmap.getWidth() == panel.getWidth() && bitmap.getHeight() == panel.getHeight()
                    && Color.alpha(bitmap.getPixel(0, 0)) == 0 ? bitmap : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final Bitmap found = shownWeather(((ViewGroup) view).getChildAt(i), panel);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void weatherItemShowsTheForecast() throws Exception {
        Screen.start(folder.newFolder("storage"), "a.jpg");
        UserSettings.WEATHER_CLASS.setValue(WeatherReaderClass.OPEN_METEO);
        serve(SEARCH, PLACE);
        serve(METEO, METEO_DAYS);
        // the item as the items page saves it (no own weather text: the default one)
        final Item item = new Item("", ItemType.WEATHER, "Weather");
        final Map<String, String> properties = new HashMap<>();
        properties.put("weatherCity", "Bratislava");
        properties.put("locale", "en");
        properties.put("textColor", "#FFFFFF");
        properties.put("numDays", "4");
        properties.put("weatherIcon", "default");
        item.setProperties(properties);
        final Long playlist = ItemService.getInstance().createItem(item).getSecond();
        final PlaylistPanel panel = ContextHolder.ACTIVITY.getGuiCreator().getMainPlaylistPanel();
        panel.getItemThread().getCurrentPlaylistResolver().setPlaylist(playlist);

        assertTrue(Screen.waitFor(10_000, () -> shownWeather(panel.getView(), panel) != null));
        final Bitmap shown = shownWeather(panel.getView(), panel);
        // four days, one under the other, each drawn (icon and text)
        final int row = shown.getHeight() / 4;
        for (int i = 0; i < 4; i++) {
            assertTrue("day " + i, drawnPixels(shown, i * row, (i + 1) * row) > 0);
        }
        assertEquals("geocoding-api.open-meteo.com Bratislava", asked(SEARCH).host() + " " + asked(SEARCH).queryParameter("name"));
        assertEquals("api.open-meteo.com 48.1482 17.1067", asked(METEO).host() + " " + asked(METEO).queryParameter("latitude")
                + " " + asked(METEO).queryParameter("longitude"));
        assertEquals("2026-05-01 01_sunny.png 8.2/19.5\n2026-05-02 07_showers.png 9.0/15.2\n"
                + "2026-05-03 14_thunderstorms.png 10.1/22.8\n2026-05-04 04_cloudy.png 7.5/18.0\n",
                days(WeatherReader.getWeather("Bratislava", WeatherType.FORECAST)));
    }

    @Test
    public void eachServiceAnswerIsRead() throws Exception {
        TempStorage.use(folder.getRoot());

        // Open-Meteo: the place first, then the weather at its coordinates; no key needed
        UserSettings.WEATHER_CLASS.setValue(WeatherReaderClass.OPEN_METEO);
        serve(SEARCH, PLACE);
        serve(METEO, "{\"latitude\": 48.14, \"longitude\": 17.1,"
                + " \"current_weather\": {\"temperature\": 21.4, \"weathercode\": 45}}");
        final WeatherModel meteoNow = WeatherReader.getWeather("Bratislava", WeatherType.CURRENT);
        assertEquals("Bratislava, Slovakia; 48.14, 17.1", meteoNow.getLocation());
        assertEquals("06_fog.png 21.4/21.4", now(meteoNow));
        assertEquals("true", asked(METEO).queryParameter("current_weather"));

        // OpenWeatherMap (XML, metric units, the key as APPID): the weather now, and the three-hour
        // slots of the forecast merged into days - the lowest minimum, the highest maximum, the
        // condition of the day's last slot
        UserSettings.WEATHER_CLASS.setValue(WeatherReaderClass.OPEN_WEATHER_MAP_HOURLY);
        UserSettings.WEATHER_API_KEY.setValue("owm-key");
        serve(OWM_NOW, "<current><city id=\"3060972\" name=\"Bratislava\"><coord lon=\"17.11\" lat=\"48.15\"/>"
                + "<country>SK</country></city><temperature value=\"12.5\" min=\"11\" max=\"14\" unit=\"metric\"/>"
                + "<weather number=\"502\" value=\"heavy intensity rain\" icon=\"10d\"/></current>");
        final WeatherModel owmNow = WeatherReader.getWeather("Bratislava", WeatherType.CURRENT);
        assertEquals("Bratislava, SK", owmNow.getLocation());
        assertEquals("08_rain.png 12.5/12.5", now(owmNow));
        final HttpUrl owmAsked = asked(OWM_NOW);
        assertEquals("api.openweathermap.org", owmAsked.host());
        assertEquals("xml metric owm-key", owmAsked.queryParameter("mode") + " " + owmAsked.queryParameter("units")
                + " " + owmAsked.queryParameter("APPID"));
        serve(OWM_DAYS, "<weatherdata><location><name>Bratislava</name><country>SK</country></location><forecast>"
                + slot("2026-05-01T09:00:00", 800, 14.5, 16) + slot("2026-05-01T12:00:00", 500, 17, 19.5)
                + slot("2026-05-01T15:00:00", 803, 15, 18) + slot("2026-05-02T00:00:00", 601, -1.5, 0.5)
                + slot("2026-05-02T03:00:00", 211, -2, 1) + slot("2026-05-03T00:00:00", 800, 5, 6)
                + "</forecast></weatherdata>");
        final WeatherModel owmDays = WeatherReader.getWeather("Bratislava", WeatherType.FORECAST);
        assertEquals("Bratislava", owmDays.getLocation());
        assertEquals("2026-05-01 03_partly_cloudy.png 14.5/19.5\n2026-05-02 14_thunderstorms.png -2.0/1.0\n"
                + "2026-05-03 01_sunny.png 5.0/6.0\n", days(owmDays));
        assertEquals("40", asked(OWM_DAYS).queryParameter("cnt"));

        // HERE: "app_id:app_code" asks the older host, a single key the newer one
        UserSettings.WEATHER_CLASS.setValue(WeatherReaderClass.HERE_DESTINATION_WEATHER);
        UserSettings.WEATHER_API_KEY.setValue("app:code");
        serve(HERE, "{\"observations\": {\"location\": [{\"city\": \"Bratislava\", \"country\": \"Slovakia\","
                + " \"observation\": [{\"iconName\": \"light_snow\", \"temperature\": \"-3.00\"}]}]}}");
        final WeatherModel hereNow = WeatherReader.getWeather("Bratislava", WeatherType.CURRENT);
        assertEquals("Bratislava, Slovakia", hereNow.getLocation());
        assertEquals("09_snow_showers.png -3.0/-3.0", now(hereNow));
        final HttpUrl hereAsked = asked(HERE);
        assertEquals("weather.api.here.com observation app code", hereAsked.host() + " " + hereAsked.queryParameter("product")
                + " " + hereAsked.queryParameter("app_id") + " " + hereAsked.queryParameter("app_code"));
        UserSettings.WEATHER_API_KEY.setValue("here-key");
        serve(HERE, "{\"dailyForecasts\": {\"forecastLocation\": {\"city\": \"Bratislava\", \"country\": \"Slovakia\","
                + " \"forecast\": [" + hereDay("sunny", "9.00", "21.00", "2026-05-01")
                + ", " + hereDay("passing_clounds", "10.00", "19.00", "2026-05-02")
                + ", " + hereDay("tstorms", "12.00", "25.00", "2026-05-03") + "]}}}");
        final WeatherModel hereDays = WeatherReader.getWeather("Bratislava", WeatherType.FORECAST);
        assertEquals("2026-05-01 01_sunny.png 9.0/21.0\n2026-05-02 02_partly_sunny.png 10.0/19.0\n"
                + "2026-05-03 14_thunderstorms.png 12.0/25.0\n", days(hereDays));
        final HttpUrl hereDaysAsked = asked(HERE);
        assertEquals("weather.ls.hereapi.com forecast_7days_simple here-key", hereDaysAsked.host() + " "
                + hereDaysAsked.queryParameter("product") + " " + hereDaysAsked.queryParameter("apiKey"));
    }

    @Test
    public void missingKeysAndBrokenAnswersLeaveNoWeather() throws Exception {
        TempStorage.use(folder.getRoot());
        final Map<String, String> properties = new HashMap<>();
        properties.put("weatherCity", "Nowhere");
        properties.put("locale", "en");
        properties.put("textColor", "#FFFFFF");

        // the services that need a key are not asked without one
        UserSettings.WEATHER_API_KEY.setValue(null);
        for (WeatherReaderClass service : new WeatherReaderClass[] {
                WeatherReaderClass.OPEN_WEATHER_MAP_HOURLY, WeatherReaderClass.HERE_DESTINATION_WEATHER}) {
            UserSettings.WEATHER_CLASS.setValue(service);
            assertNull(service.name(), WeatherReader.getWeather("Nowhere", WeatherType.CURRENT));
        }
        assertTrue(asked.isEmpty());

        // a place the geocoder does not know, a failed request, an answer that is not XML
        UserSettings.WEATHER_CLASS.setValue(WeatherReaderClass.OPEN_METEO);
        serve(SEARCH, "{\"generationtime_ms\": 0.5}");
        assertNull(WeatherReader.getWeather("Nowhere", WeatherType.FORECAST));
        UserSettings.WEATHER_CLASS.setValue(WeatherReaderClass.HERE_DESTINATION_WEATHER);
        UserSettings.WEATHER_API_KEY.setValue("here-key");
        assertNull(WeatherReader.getWeather("Nowhere", WeatherType.FORECAST));
        UserSettings.WEATHER_CLASS.setValue(WeatherReaderClass.OPEN_WEATHER_MAP_HOURLY);
        serve(OWM_DAYS, "<html>502 Bad Gateway");
        assertNull(WeatherReader.getWeather("Nowhere", WeatherType.FORECAST));
        assertEquals(3, asked.size());

        // the panel then stays empty, without even its header
        properties.put("textBefore", "Weather");
        final Bitmap empty = new WeatherPanel(200, 300, properties).getBitmap();
        assertEquals(0, drawnPixels(empty, 0, empty.getHeight()));
    }

    private static String now(final WeatherModel model) {
        assertEquals(1, model.getForecast().size());
        final WeatherModel.Forecast now = model.getForecast().get(0);
        return now.getCondition() + " " + now.getMinTemperature() + "/" + now.getMaxTemperature();
    }

    private static String slot(final String from, final int symbol, final double min, final double max) {
        return "<time from=\"" + from + "\" to=\"" + from + "\"><symbol number=\"" + symbol + "\" name=\"\" var=\"01d\"/>"
                + "<temperature unit=\"celsius\" value=\"" + min + "\" min=\"" + min + "\" max=\"" + max + "\"/></time>";
    }

    private static String hereDay(final String icon, final String low, final String high, final String day) {
        return "{\"iconName\": \"" + icon + "\", \"lowTemperature\": \"" + low + "\", \"highTemperature\": \""
                + high + "\", \"utcTime\": \"" + day + "T00:00:00.000+02:00\"}";
    }

    /** Pixels drawn (not transparent) in the rows from top to bottom. */
    private static int drawnPixels(final Bitmap bitmap, final int top, final int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    count++;
                }
            }
        }
        return count;
    }
}
