/*
 * Holds all settings as one Properties set, loaded once from the XML file at
 * FileConstants.SETTINGS_PATH when the shared instance is first requested. Typed getters fall back
 * to the given default for missing values. setProperty and removeProperty change only memory until
 * save rewrites the whole file. If the file is missing or cannot be read, the set stays empty and
 * every getter returns its default.
 */
package sk.dorvedor.slideshow.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Load settings from {@link FileConstants#SETTINGS_PATH} and provides methods for reading values and saving changes.
 */
class SettingsHelper {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsHelper.class);
    private static SettingsHelper instance;

    /**
     * Starts empty, so a failed load leaves only default values available.
     */
    private volatile Properties properties = new Properties();

    private SettingsHelper() {
        File file = new File(FileConstants.SETTINGS_PATH);
        if (file.exists()) {
            try (FileInputStream input = new FileInputStream(file)) {
                this.properties.loadFromXML(input);
            } catch (InvalidPropertiesFormatException e) {
                LOG.warn("Can't load settings: " + e);
            } catch (Exception e) {
                LOG.warn("Can't load settings", e);
            }
        } else {
            LOG.error("Can't load settings: file '{}' doesn't exist", FileConstants.SETTINGS_PATH);
        }
    }

    /**
     * Synchronized so that concurrent first calls create and load just one instance.
     */
    synchronized static SettingsHelper getInstance() {
        if (instance == null) {
            instance = new SettingsHelper();
        }
        return instance;
    }

    boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        // A missing or empty value gives the default. Any other text that is not "true", in any
        // case, parses as false.
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    Float getFloat(String key, Float defaultValue) {
        String value = properties.getProperty(key);
        // A missing or empty value gives the default; malformed text makes Float.valueOf throw
        // NumberFormatException.
        return value == null || value.isEmpty() ? defaultValue : Float.valueOf(value);
    }

    Integer getInteger(String key, Integer defaultValue) {
        String value = properties.getProperty(key);
        // Same as getFloat, for example "8080" gives 8080 and "" gives the default.
        return value == null || value.isEmpty() ? defaultValue : Integer.valueOf(value);
    }

    String getString(String key, String defaultValue) {
        String value = properties.getProperty(key);
        // Unlike the numeric getters, an empty string is returned as is; only a missing key gives
        // the default.
        return value == null ? defaultValue : value;
    }

    String removeProperty(String key) {
        return (String) properties.remove(key);
    }

    void save() throws IOException {
        // Overwrites the whole file with every property currently in memory.
        try (FileOutputStream output = new FileOutputStream(FileConstants.SETTINGS_PATH)) {
            this.properties.storeToXML(output, "Settings for Slideshow");
        }
    }

    String setProperty(String key, String value) {
        // Returns the previous value, or null when the key was new, so callers can tell whether
        // anything changed.
        return (String) properties.setProperty(key, value);
    }

}
