package sk.dorvedor.slideshow.enums;

import sk.dorvedor.slideshow.SelectItem;

/**
 * Sound of a playlist: a silent playlist, a video playlist played with sound, or a background
 * audio playlist. The id is stored in playlist.music (column default 0 = NONE).
 */
public enum MusicType implements SelectItem {
    NONE(0),
    VIDEO(1),
    AUDIO(2);

    private final int id;

    MusicType(final int id) {
        this.id = id;
    }

    /**
     * @return type stored under the id
     * @throws IllegalArgumentException for an unknown id
     */
    public static MusicType get(final int id) {
        for (MusicType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown music type id " + id);
    }

    public int getId() {
        return id;
    }

    @Override
    public String getDesc() {
        return "music_type_" + name().toLowerCase();
    }
}
