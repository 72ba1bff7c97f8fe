/*
 * Holds the application's typed settings as enum constants, each pairing a value class with a
 * default and reading or writing a property keyed by the constant's name in lower case. Every
 * getter reads through the shared SettingsHelper instance and passes the constant's default as the
 * fallback, so the default applies whenever the key is absent. setValue stores a value's string
 * form or removes the key, and save() persists the helper's properties, drops the imported-config
 * checksum and re-applies the language setting. Callers must use the getter that matches the
 * constant's declared class, because each getter casts the default to its own type.
 */
package sk.dorvedor.slideshow.settings;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.illposed.osc.transport.NetworkProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.enums.ScreenOrientation;
import sk.dorvedor.slideshow.enums.UsbMountAction;
import sk.dorvedor.slideshow.enums.VideoPlayerType;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.weather.WeatherReaderClass;

/**
 * Settings for the application.
 */
public enum UserSettings {

    VIDEO_TIMEOUT(Integer.class, Integer.MAX_VALUE),
    WEATHER_CLASS(WeatherReaderClass.class, WeatherReaderClass.OPEN_WEATHER_MAP_HOURLY),
    WEATHER_API_KEY(String.class, ""),
    /**
     * A null default is passed as the fallback to getInteger, so callers of an unset rate must
     * handle null.
     */
    GRABBER_REFRESH_RATE(Integer.class, null),
    DEFAULT_VOLUME(Integer.class, null),
    DEVICE_NAME(String.class, "Not configured device"),
    USB_MOUNT_ACTION(UsbMountAction.class, UsbMountAction.COPY),
    USB_COPY_FOLDER(String.class, "slideshow"),
    USE_EXTERNAL_SDCARD(Boolean.class, Boolean.FALSE),
    WEB_SERVICES_ENABLED(Boolean.class, Boolean.TRUE),
    START_AT_BOOT(Boolean.class, Boolean.FALSE),
    XLS_BODY_STYLE(String.class, ""),
    /**
     * The default language is resolved once, when the enum class initializes, and is not
     * recomputed later.
     */
    LANGUAGE(Language.class, Language.resolveDefaultLanguage()),
    FILE_DATA_CHECKER_RATE(Integer.class, 18000),
    WATCHDOG_REBOOT_TIME(String.class, null),
    MANUAL_PLAYLIST_TIMEOUT(Integer.class, 3600),
    NTP_SERVER(String.class, "1.pool.ntp.org"),
    IMAGE_SCALE_TYPE(ScaleType.class, ScaleType.FIT_CENTER),
    SCREEN_ORIENTATION(ScreenOrientation.class, ScreenOrientation.DEFAULT),
    ROTATE_LAYOUT_PERIODICALLY(Boolean.class, false),
    DISABLE_KEYBOARD(Boolean.class, false),
    RSS_TITLE_MAX_LENGTH(Integer.class, 105),
    RSS_MESSAGE_MAX_LENGTH(Integer.class, 215),
    ENABLE_TOUCH_GESTURES(Boolean.class, Boolean.TRUE),
    HTTP_PORT(Integer.class, 80),
    HTTPS_PORT(Integer.class, 443),
    FTP_PORT(Integer.class, 21),
    ENHANCED_VIDEO_PLAYER(Boolean.class, Boolean.TRUE),
    EXTERNAL_CONFIG_IMPORT(Boolean.class, Boolean.FALSE),
    WEB_VIEW_ZOOM(Integer.class, 0),
    PASSWORD_PROTECT_SCREEN(Boolean.class, Boolean.FALSE),
    USE_SCREEN_LAYOUT_INTERVALS(Boolean.class, false),
    DISABLE_NON_SSL_INTERFACES(Boolean.class, false),
    AFTER_START_SCRIPT(String.class, null),
    IMAGE_RESPECT_ORIENTATION(Boolean.class, Boolean.TRUE),
    WEB_VIEW_DISABLE_SECURITY(Boolean.class, Boolean.FALSE),
    WEB_VIEW_ALLOW_LOCAL_API(Boolean.class, Boolean.FALSE),
    LOCK_TASK_MODE_AFTER_START(Boolean.class, Boolean.FALSE),
    MQTT_SERVER_ADDRESS(String.class, null),
    MQTT_REQUIRE_TLS(Boolean.class, Boolean.FALSE),
    MQTT_USERNAME(String.class, null),
    MQTT_PASSWORD(String.class, null),
    MQTT_TOPIC_PREFIX(String.class, "SLIDESHOW"),
    MQTT_USE_WEBSOCKETS(Boolean.class, Boolean.FALSE),
    DEVICE_TOKEN(String.class, null),
    MQTT_REPORT_DATA(Boolean.class, Boolean.FALSE),
    MQTT_REPORT_STATISTICS(Boolean.class, Boolean.FALSE),
    VIDEO_INPUT_COMPATIBILITY_MODE(Boolean.class, Boolean.FALSE),
    SCREEN_LAYOUT_REFRESH_WAIT(Boolean.class, Boolean.FALSE),
    REBOOT_ON_HDMI_PLUG_IN(Boolean.class, Boolean.FALSE),
    PRELOAD_ITEMS_IN_PLAYLIST(Boolean.class, Boolean.TRUE),
    PLAYLIST_CHANGE_RESET_ORDER(Boolean.class, Boolean.FALSE),
    KEEP_WIFI_ON(Boolean.class, Boolean.TRUE),
    ALLOW_UNSUPPORTED_FILE_TYPES(Boolean.class, Boolean.FALSE),
    COMMUNICATION_SERVER_CODE(String.class, null),
    COMMUNICATION_TRACKER_ENABLED(Boolean.class, Boolean.FALSE),
    /**
     * Root of the storage holding the content; null or empty means the internal storage.
     */
    EXTERNAL_STORAGE_PATH(String.class, null),
    /**
     * Extra key=value; pairs added to the Google Docs export URL.
     */
    GOOGLE_DOCS_CONVERT_PARAMS(String.class, ""),
    KEEP_SCREEN_ON(Boolean.class, Boolean.TRUE),
    OSC_ENABLED(Boolean.class, Boolean.FALSE),
    OSC_PORT(Integer.class, 8000),
    OSC_PROTOCOL(NetworkProtocol.class, NetworkProtocol.UDP),
    REQUEST_USER_AGENT(String.class, null),
    /**
     * Null means the screensaver is off.
     */
    SCREENSAVER_AFTER_MINUTES(Integer.class, null),
    /**
     * Folder under the content folder that USB content is copied into; empty means the content
     * folder itself.
     */
    USB_TARGET_FOLDER(String.class, ""),
    /**
     * Null until StartupActivity migrates ENHANCED_VIDEO_PLAYER into it.
     */
    VIDEO_PLAYER_TYPE(VideoPlayerType.class, null),
    WATCHDOG_PING_ADDRESS(String.class, null),
    WATCHDOG_PING_DEFAULT_GATEWAY(Boolean.class, Boolean.FALSE),
    /**
     * Seconds between the watchdog pings.
     */
    WATCHDOG_PING_DELAY(Integer.class, 60),
    /**
     * Failed pings in a row after which the device reboots.
     */
    WATCHDOG_PING_TIMES(Integer.class, 5),
    ;

    /**
     * Static fields of an enum initialize after its constants are built, which works here because
     * the constructor never touches helper.
     */
    private static final SettingsHelper helper = SettingsHelper.getInstance();
    private static final Logger LOG = LoggerFactory.getLogger(UserSettings.class);
    /**
     * Class of item type (class is needed for enum).
     */
    private final Class type;

    /**
     * May be null; getValue turns a null default into an empty string, while the typed getters
     * pass it on as the fallback.
     */
    private final Object defaultValue;

    <T> UserSettings(Class<T> type, T defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * Saves changed configuration.
     */
    public static void save() throws IOException {
        LOG.info("Saving settings");
        // Remove saved checksum of imported config
        helper.removeProperty("imported_config_hash");
        // If saving throws IOException, the exception propagates and the language refresh below is
        // skipped.
        helper.save();

        // Refresh current language
        Localization.setLanguage((Language) LANGUAGE.getEnum());
    }

    public boolean getBoolean() {
        // The key is the lower-cased constant name, e.g. KEEP_SCREEN_ON reads "keep_screen_on";
        // the cast throws ClassCastException if this constant has a non-null, non-Boolean default.
        return helper.getBoolean(this.name().toLowerCase(), (Boolean) this.defaultValue);
    }

    public Enum getEnum() {
        // Enum settings are stored as constant names, so a missing key skips parsing and returns
        // the default.
        String value = helper.getString(this.name().toLowerCase(), null);
        if (value != null) {
            try {
                // Enum.valueOf is case-sensitive: a stored "COPY" yields UsbMountAction.COPY, but
                // "copy" throws, is logged and falls back to the default.
                return Enum.valueOf(this.type, value);
            } catch (IllegalArgumentException e) {
                LOG.warn("Unkown value for enum, using default value", e);
            }
        }
        // The default can itself be null, as for VIDEO_PLAYER_TYPE, so callers must handle a null
        // enum.
        return (Enum) defaultValue;
    }

    /**
     * Typed form of {@link #getEnum()}.
     */
    public <T extends Enum<T>> T getEnum(final Class<T> enumClass) {
        // The cast throws ClassCastException when enumClass differs from the setting's type; a
        // null result passes through unchanged.
        return enumClass.cast(getEnum());
    }

    public Integer getInteger() {
        return helper.getInteger(this.name().toLowerCase(), (Integer) this.defaultValue);
    }

    public String getString() {
        return helper.getString(this.name().toLowerCase(), (String) this.defaultValue);
    }

    /**
     * @return names of all settings (upper case, as the constants)
     */
    public static Set<String> names() {
        // A HashSet gives no order, so callers must not depend on the order of the names.
        final Set<String> names = new HashSet<>();
        for (UserSettings setting : values()) {
            names.add(setting.name());
        }
        return names;
    }

    public Class getType() {
        return type;
    }

    public String getValue() {
        // Returns the raw stored string or the default's toString, e.g. an unset FTP_PORT gives
        // "21" and an unset MQTT_USERNAME gives "".
        return helper.getString(name().toLowerCase(), defaultValue == null ? "" : defaultValue.toString());
    }

    public void setValue(Object value) {
        if (value == null) {
            // Removing the key, rather than storing "null", makes every getter fall back to the
            // default again.
            helper.removeProperty(name().toLowerCase());
        } else {
            // Values are stored via toString, and getEnum reads them back with Enum.valueOf, so an
            // enum value round-trips when its toString gives its constant name; nothing is written
            // to storage until save() runs.
            helper.setProperty(name().toLowerCase(), value.toString());
        }
    }
}
