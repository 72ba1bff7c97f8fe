package sk.dorvedor.slideshow.enums;

/**
 * What a playlist does when it reaches its end; stored by name in playlist.action.
 */
public enum PlaylistAction {
    LOOP_INDEFINITELY,
    PLAY_ONCE
}
