package sk.dorvedor.slideshow.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The texts every screen and web page asks {@link Localization} for.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    @Test
    public void languageLoadsItsTextsAndUnknownKeysFallBackToTheKey() throws Exception {
        // every language offered in the settings list has its strings file and a name in it
        for (Language language : Language.values()) {
            Localization.setLanguage(language);
            assertEquals(language, Localization.getLanguage());
            // A language without its strings file would give back the key itself, so a translated
            // name must differ from its key.
            assertNotEquals(language.getDesc(), Localization.getString(language.getDesc()));
        }

        Localization.setLanguage(Language.ENGLISH);
        assertEquals("Save", Localization.getString("save"));
        // An unknown key falls back to its own name rather than failing.
        assertEquals("no_such_key", Localization.getString("no_such_key"));

        assertEquals("file", Localization.getStringForNumber("file", 1));
        assertEquals("files", Localization.getStringForNumber("file", 3));
        // Zero takes the plural form, like 3.
        assertEquals("files", Localization.getStringForNumber("file", 0));
        // a key without a plural form keeps its text, an unknown one its name
        assertEquals("Save", Localization.getStringForNumber("save", 3));
        assertEquals("no_such_key", Localization.getStringForNumber("no_such_key", 3));
    }
}
