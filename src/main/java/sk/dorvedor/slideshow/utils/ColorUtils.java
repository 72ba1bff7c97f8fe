package sk.dorvedor.slideshow.utils;

import android.graphics.Color;

/**
 * Colours as the web interface stores them: "#RRGGBB" or "#RRGGBBAA".
 */
public class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Parses "#RRGGBBAA" (alpha last) or "#RRGGBB" (opaque) into an Android ARGB colour. A missing
     * colour is white.
     *
     * @throws IllegalArgumentException for any other format
     */
    public static int parseColorRGBA(String color) {
        if (color == null || color.trim().isEmpty()) {
            return Color.WHITE;
        }
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        try {
            long value = Long.parseLong(hex, 16);
            // Parsing comes first, so text that is not hex fails here for any length. Other
            // lengths, such as a 3-digit shorthand, reach the throw below. For example "#11223344"
            // gives 0x44112233.
            if (hex.length() == 6) {
                // A long holds all eight hex digits without sign problems. For example "#336699"
                // gives 0xFF336699.
                return (int) (0xFF000000L | value);
            } else if (hex.length() == 8) {
                // RRGGBBAA -> AARRGGBB
                return (int) (((value & 0xFF) << 24) | (value >>> 8));
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("Unknown color format: " + color);
    }

    /**
     * Half-transparent background that contrasts with the given text colour: dark behind light
     * text, light behind dark text.
     */
    public static int getBackgroundComplementaryColor(int color) {
        // The weights add up to 1000, so luminance stays in 0..255. For example pure red gives 76,
        // which gets the light background.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance > 127 ? Color.argb(128, 0, 0, 0) : Color.argb(128, 255, 255, 255);
    }
}
