package sk.dorvedor.slideshow.config.model;

/**
 * Sound of a playlist, by the names of MusicType.
 */
public enum MusicTypeType {
    /**
     * Constant names are the XML values. Renaming one makes existing files fail to parse.
     */
    NONE,
    VIDEO,
    AUDIO
}
