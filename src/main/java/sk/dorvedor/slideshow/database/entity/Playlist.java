package sk.dorvedor.slideshow.database.entity;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;

/**
 * Playlist (table playlist). A playlist linked to an item (linkedItemId) was created together with
 * that item and plays just it.
 */
@Data
@NoArgsConstructor
public class Playlist {

    private Long id;
    /**
     * Number for switching by remote control (0..12), or null.
     */
    private Integer number;
    private String name;
    private MusicType music;
    private PlaylistAction action;
    private Long linkedItemId;
    private Map<String, String> properties = new HashMap<>();

    public Playlist(final Integer number, final MusicType music, final String name, final PlaylistAction action) {
        this(null, number, name, music, action);
    }

    public Playlist(final Long id, final Integer number, final String name, final MusicType music,
            final PlaylistAction action) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.music = music;
        this.action = action;
    }
}
