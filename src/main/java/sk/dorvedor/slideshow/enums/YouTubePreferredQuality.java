package sk.dorvedor.slideshow.enums;

/**
 * YouTube playback quality; the lower-case name is the quality level the player understands.
 */
public enum YouTubePreferredQuality {
    SMALL("240p"),
    MEDIUM("360p"),
    LARGE("480p"),
    HD720("720p"),
    HD1080("1080p"),
    HIGHRES("4K");

    private final String desc;

    YouTubePreferredQuality(final String desc) {
        this.desc = desc;
    }

    /**
     * @return label shown in the item form
     */
    public String getDesc() {
        return desc;
    }
}
