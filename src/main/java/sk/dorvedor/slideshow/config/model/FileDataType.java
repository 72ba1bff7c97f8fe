package sk.dorvedor.slideshow.config.model;

import java.time.LocalDateTime;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Playing period, actions and sync code (as property "syncCode") of one content file. The times
 * are local times of the device.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "FileDataType")
public class FileDataType {

    /**
     * Required attribute, so a fileData element without id or fileName fails to parse.
     */
    @Attribute(name = "id")
    private long id;

    @Attribute(name = "fileName")
    private String fileName;

    /**
     * Both times are optional and null when absent.
     */
    @Attribute(name = "startWhen", required = false)
    private LocalDateTime startWhen;

    @Attribute(name = "deleteWhen", required = false)
    private LocalDateTime deleteWhen;

    /**
     * The sync code is one of these entries, under key "syncCode", not an attribute.
     */
    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;
}
