package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Playlist with its content in playing order. The id is the one of the exporting database;
 * schedules refer to it.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "PlaylistType")
public class PlaylistType {

    @Attribute(name = "id")
    private long id;

    @Attribute(name = "name")
    private String name;

    /**
     * An Integer, so an absent number stays null rather than 0.
     */
    @Attribute(name = "number", required = false)
    private Integer number;

    /**
     * Required and must match a MusicTypeType name. action is optional and null when absent.
     */
    @Attribute(name = "musicType")
    private MusicTypeType musicType;

    @Attribute(name = "action", required = false)
    private PlaylistActionType action;

    /**
     * List order is playing order. Null when there is no content element.
     */
    @ElementList(name = "content", entry = "content", inline = true, required = false)
    private List<ContentType> content;

    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;
}
