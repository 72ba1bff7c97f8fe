package io.michaelrocks.paranoid;

/**
 * Stand-in for the string deobfuscator that the Paranoid plugin generates at build time. The
 * product hides some of its strings behind it; this stand-in decodes nothing and reveals none of
 * them: every id gives the same marker. The marker is quoted so that it is also a valid date
 * pattern (the caller builds a SimpleDateFormat from one of the strings).
 */
public final class Deobfuscator$slideshowandroid$Release {

    private static final String HIDDEN = "'hidden'";

    private Deobfuscator$slideshowandroid$Release() {
    }

    /**
     * @param id id of a hidden string
     * @return always the same marker, never the hidden string
     */
    public static String getString(final long id) {
        return HIDDEN;
    }
}
