package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Panel of a screen layout: position and size in percent of the screen, transition and the
 * schedules of its playlists.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "PanelType")
public class PanelType {

    /**
     * An int, unlike the long ids of items and playlists.
     */
    @Attribute(name = "id")
    private int id;

    @Attribute(name = "name")
    private String name;

    @Attribute(name = "backgroundColor")
    private String backgroundColor;

    /**
     * Percent of the screen, as doubles. For example, x 50.0 with width 50.0 fills the right half.
     */
    @Attribute(name = "x")
    private double x;

    @Attribute(name = "y")
    private double y;

    @Attribute(name = "width")
    private double width;

    @Attribute(name = "height")
    private double height;

    @Attribute(name = "mainPanel")
    private boolean mainPanel;

    @Attribute(name = "animationLength")
    private int animationLength;

    /**
     * Must equal an AnimationTypeType name exactly, or parsing fails.
     */
    @Attribute(name = "animationType")
    private AnimationTypeType animationType;

    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;

    /**
     * Inline: the panel's schedule elements sit directly inside it. Null when there are none.
     */
    @ElementList(name = "schedule", entry = "schedule", inline = true, required = false)
    private List<PlaylistScheduleType> schedule;
}
