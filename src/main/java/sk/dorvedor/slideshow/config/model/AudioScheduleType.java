package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Schedules of the background audio playlists; when it has no schedule element the list is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "AudioScheduleType")
public class AudioScheduleType {

    /**
     * Inline: schedule elements sit directly under audioSchedule, with no wrapper element.
     */
    @ElementList(name = "schedule", entry = "schedule", inline = true, required = false)
    private List<PlaylistScheduleType> schedule;
}
