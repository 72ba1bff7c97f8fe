package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * When a playlist plays on a panel, or as background audio: a daily time range on the
 * chosen week days, optionally within a date range.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "PlaylistScheduleType")
public class PlaylistScheduleType extends ScheduleType {

    /**
     * Refers to a PlaylistType id. The time and day attributes come from ScheduleType.
     */
    @Attribute(name = "playlistId")
    private long playlistId;
}
