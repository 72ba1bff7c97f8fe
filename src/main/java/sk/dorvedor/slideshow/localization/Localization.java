package sk.dorvedor.slideshow.localization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Localized texts of the current language, loaded from the UTF-8 properties file
 * /localization/strings_&lt;code&gt;.properties on the class path.
 */
public final class Localization {

    private static final Logger LOG = LoggerFactory.getLogger(Localization.class);

    private static volatile Language language;
    /**
     * Starts empty, so getString returns the keys themselves until a language is loaded.
     */
    private static volatile Properties strings = new Properties();

    private Localization() {
    }

    /**
     * @return current language, null until {@link #setLanguage(Language)} succeeded
     */
    public static Language getLanguage() {
        return language;
    }

    /**
     * Loads the strings of the language and makes it current.
     *
     * @throws IOException if the strings file is missing or can't be read
     */
    public static void setLanguage(final Language newLanguage) throws IOException {
        final String path = "/localization/strings_" + newLanguage.getCode() + ".properties";
        final Properties loaded = new Properties();
        try (InputStream in = Localization.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Missing localization file " + path);
            }
            // Read through a UTF-8 reader because Properties.load(InputStream) decodes ISO-8859-1.
            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // The fields are replaced only after a full load, so a failed load keeps the previous
        // language and its strings.
        strings = loaded;
        language = newLanguage;
        LOG.debug("Language set to {}", newLanguage);
    }

    /**
     * @return text for the key; the key itself when there is no such text (null for null)
     */
    public static String getString(final String key) {
        return key == null ? null : strings.getProperty(key, key);
    }

    /**
     * Text for a count: the key's text for 1, otherwise the text of key + "_plural" (if present).
     */
    public static String getStringForNumber(final String key, final int number) {
        // Any count other than 1, including 0 and negative counts, uses the plural text. Without a
        // plural entry the singular text, or the key itself, is used.
        return number == 1 ? getString(key) : strings.getProperty(key + "_plural", getString(key));
    }
}
