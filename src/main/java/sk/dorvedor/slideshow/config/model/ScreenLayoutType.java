package sk.dorvedor.slideshow.config.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Screen layout with its panels in display order and its own schedules. The panel list is empty,
 * not null, when there are none; the schedule list is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "ScreenLayoutType")
public class ScreenLayoutType {

    @Attribute(name = "id")
    private int id;

    @Attribute(name = "name")
    private String name;

    @Attribute(name = "rotation")
    private int rotation;

    /**
     * The optional attributes use wrapper types, so a missing attribute stays null, distinct from
     * 0 or false.
     */
    @Attribute(name = "interval", required = false)
    private Double interval;

    @Attribute(name = "screensaver", required = false)
    private Boolean screensaver;

    @Attribute(name = "powerOff", required = false)
    private Boolean powerOff;

    /**
     * The empty default keeps the panel list non-null when no panel element appears. The schedule
     * list below has no default and stays null.
     */
    @ElementList(name = "panel", entry = "panel", inline = true, required = false)
    private List<PanelType> panel = new ArrayList<>();

    @ElementList(name = "schedule", entry = "schedule", inline = true, required = false)
    private List<ScreenLayoutScheduleType> schedule;
}
