package sk.dorvedor.slideshow.config.model;

/**
 * Type of an item, by the names of the app's ItemType.
 */
public enum ItemTypeType {
    /**
     * Constant names are the XML values. Renaming one makes existing files fail to parse.
     */
    RANDOM,
    ALPHABETICALLY,
    IMAGE,
    STREAM,
    TEXT,
    DATE_TIME,
    WEATHER,
    RSS,
    NAME_DAY,
    WIDGET,
    YOUTUBE,
    VIDEO_INPUT,
    NOTHING
}
