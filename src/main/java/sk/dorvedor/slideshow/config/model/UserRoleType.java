package sk.dorvedor.slideshow.config.model;

/**
 * Role of a user, by the names of UserRole.
 */
public enum UserRoleType {
    /**
     * Adding or renaming a constant needs the same change in UserRole.
     */
    ADMIN,
    EDITOR,
    USER
}
