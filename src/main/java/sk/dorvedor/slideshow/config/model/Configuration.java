package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Root of the configuration XML. Each section is optional; a missing one is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "configuration")
public class Configuration {

    /**
     * The element names in the annotations, not the field or class names, are what the XML uses. A
     * field can be renamed freely, but changing an element name breaks existing files.
     */
    @Element(name = "info", required = false)
    private InfoType info;

    @Element(name = "settings", required = false)
    private SettingsType settings;

    @Element(name = "items", required = false)
    private ItemsType items;

    @Element(name = "playlists", required = false)
    private PlaylistsType playlists;

    @Element(name = "screenLayouts", required = false)
    private ScreenLayoutsType screenLayouts;

    @Element(name = "audioSchedule", required = false)
    private AudioScheduleType audioSchedule;

    /**
     * The XML element is downloads, though its type is GrabbersType.
     */
    @Element(name = "downloads", required = false)
    private GrabbersType downloads;

    @Element(name = "users", required = false)
    private UsersType users;

    @Element(name = "rssMessages", required = false)
    private RssServerMessagesType rssMessages;

    @Element(name = "fileDatas", required = false)
    private FileDatasType fileDatas;

    @Element(name = "triggers", required = false)
    private TriggersType triggers;

    @Element(name = "keyMappings", required = false)
    private KeyMappingsType keyMappings;

    @Element(name = "additionalData", required = false)
    private AdditionalDatasType additionalData;
}
