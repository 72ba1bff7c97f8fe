package sk.dorvedor.slideshow.config.model;

/**
 * What a playlist does at its end, by the names of PlaylistAction.
 */
public enum PlaylistActionType {
    /**
     * Constant names are the XML values. Renaming one makes existing files fail to parse.
     */
    LOOP_INDEFINITELY,
    PLAY_ONCE
}
