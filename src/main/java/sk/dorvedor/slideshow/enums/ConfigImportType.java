package sk.dorvedor.slideshow.enums;

/**
 * How an imported configuration treats the data already in the database.
 */
public enum ConfigImportType {
    /** Existing entries are kept, imported ones are added. */
    KEEP,
    /** Existing entries are deleted before the import. */
    DELETE,
    /** Import from a cloud synchronization: cloud entries are replaced, the rest is kept. */
    CLOUD
}
