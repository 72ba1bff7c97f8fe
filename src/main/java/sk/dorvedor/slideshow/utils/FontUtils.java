package sk.dorvedor.slideshow.utils;

import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Font families for texts: the system families plus the font files uploaded into
 * {@link FileConstants#FONT_PATH}, which are listed as "* file name".
 */
public class FontUtils {

    /**
     * Loaded typefaces by family name. getTypeface fills it without the class lock, and every
     * refresh empties it.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FontUtils.class);
    private static final String UPLOADED_FONT_PREFIX = "* ";
    private static final List<String> SYSTEM_FONTS = Arrays.asList("default", "sans-serif", "sans-serif-light",
            "sans-serif-condensed", "serif", "monospace", "casual", "cursive");
    private static final Map<String, Typeface> TYPEFACES = new ConcurrentHashMap<>();

    private static List<String> availableFonts;

    private FontUtils() {
    }

    /**
     * System families first, then the uploaded fonts in name order.
     */
    public static synchronized List<String> getAvailableFonts() {
        if (availableFonts == null) {
            refreshAvailableFonts();
        }
        // The list is unmodifiable and a refresh replaces it rather than changing it, so a caller
        // holding the old list keeps the old contents.
        return availableFonts;
    }

    /**
     * Reads the font folder again and forgets loaded typefaces (a font file may have changed).
     */
    public static synchronized void refreshAvailableFonts() {
        List<String> fonts = new ArrayList<>(SYSTEM_FONTS);
        // File.list gives null for a missing folder or a non-directory, and then only the system
        // families are offered.
        String[] files = FileConstants.FONT_PATH == null ? null : new File(FileConstants.FONT_PATH).list();
        if (files != null) {
            Arrays.sort(files);
            for (String file : files) {
                fonts.add(UPLOADED_FONT_PREFIX + file);
            }
        }
        availableFonts = Collections.unmodifiableList(fonts);
        // Cleared after the new list is set, so a changed file with the same name is loaded again.
        TYPEFACES.clear();
    }

    /**
     * Typeface of a font family from {@link #getAvailableFonts()}; a missing or unloadable font
     * gives the default typeface.
     */
    public static Typeface getTypeface(String fontFamily) {
        if (fontFamily == null || fontFamily.isEmpty() || fontFamily.equals("default")) {
            return Typeface.DEFAULT;
        }
        // A failed load is cached as the default typeface too, so it is retried only after
        // refreshAvailableFonts.
        return TYPEFACES.computeIfAbsent(fontFamily, FontUtils::loadTypeface);
    }

    private static Typeface loadTypeface(String fontFamily) {
        if (!fontFamily.startsWith(UPLOADED_FONT_PREFIX)) {
            return Typeface.create(fontFamily, Typeface.NORMAL);
        }
        // "* title.ttf" becomes the file "title.ttf" in the font folder.
        File file = new File(FileConstants.FONT_PATH, fontFamily.substring(UPLOADED_FONT_PREFIX.length()));
        try {
            return Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            LOG.warn("Can't load font '{}'", file.getAbsolutePath(), e);
            return Typeface.DEFAULT;
        }
    }
}
