package sk.dorvedor.slideshow.enums;

/**
 * Role of a web interface user; stored by name in user.role. An administrator may do everything,
 * an editor also edit items and playlists, a user only use the basic pages.
 */
public enum UserRole {
    ADMIN,
    EDITOR,
    USER
}
