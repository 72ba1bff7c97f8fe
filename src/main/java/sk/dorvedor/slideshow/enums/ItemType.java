package sk.dorvedor.slideshow.enums;

/**
 * Type of a playlist item. The id is what the database stores in item.type, so ids must never
 * change.
 */
public enum ItemType {
    RANDOM(0, "&#x1F500;"),
    ALPHABETICALLY(1, "&#x1F524;"),
    IMAGE(2, "&#x1F5BC;"),
    STREAM(3, "&#x1F4E1;"),
    TEXT(4, "&#x1F4DD;"),
    DATE_TIME(5, "&#x1F552;"),
    WEATHER(6, "&#x26C5;"),
    RSS(7, "&#x1F4F0;"),
    NAME_DAY(8, "&#x1F4C5;"),
    WIDGET(9, "&#x1F9E9;"),
    YOUTUBE(10, "&#x25B6;"),
    VIDEO_INPUT(11, "&#x1F4F9;"),
    NOTHING(12, "&#x23F8;");

    private final int id;
    private final String icon;

    ItemType(final int id, final String icon) {
        this.id = id;
        this.icon = icon;
    }

    /**
     * @return type stored under the id
     * @throws IllegalArgumentException for an unknown id
     */
    public static ItemType getType(final int id) {
        for (ItemType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown item type id " + id);
    }

    public int getId() {
        return id;
    }

    /**
     * @return HTML entity of the icon shown before the type in the web interface
     */
    public String getIcon() {
        return icon;
    }
}
