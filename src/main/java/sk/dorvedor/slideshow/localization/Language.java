package sk.dorvedor.slideshow.localization;

import java.util.Locale;

import sk.dorvedor.slideshow.SelectItem;

/**
 * Language of the user interface; its strings are in /localization/strings_&lt;code&gt;.properties.
 */
public enum Language implements SelectItem {
    ENGLISH("en", Locale.ENGLISH);

    private final String code;
    private final Locale locale;

    Language(final String code, final Locale locale) {
        this.code = code;
        this.locale = locale;
    }

    /**
     * @return language of the device's default locale if the app has it, otherwise ENGLISH
     */
    public static Language resolveDefaultLanguage() {
        // Only the language part of the locale is compared, so a device set to "en_GB" gets
        // ENGLISH.
        final String deviceLanguage = Locale.getDefault().getLanguage();
        for (Language language : values()) {
            if (language.code.equals(deviceLanguage)) {
                return language;
            }
        }
        return ENGLISH;
    }

    /**
     * @return ISO 639-1 code, e.g. "en"
     */
    public String getCode() {
        return code;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String getDesc() {
        // This is a key into the strings file, e.g. "language_ENGLISH". Renaming a constant
        // therefore changes its key.
        return "language_" + name();
    }
}
