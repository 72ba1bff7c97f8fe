package sk.dorvedor.slideshow.config.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Playlists; the list is empty, not null, when there are none.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "PlaylistsType")
public class PlaylistsType {

    /**
     * The initializer stays in place when playlists has no playlist children.
     */
    @ElementList(name = "playlist", entry = "playlist", inline = true, required = false)
    private List<PlaylistType> playlist = new ArrayList<>();
}
