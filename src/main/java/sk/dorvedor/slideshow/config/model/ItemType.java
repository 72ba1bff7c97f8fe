package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Content item. The id is the one of the exporting database; playlists refer to it.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "ItemType")
public class ItemType {

    /**
     * ContentType.itemId refers to this id.
     */
    @Attribute(name = "id")
    private long id;

    @Attribute(name = "fileName")
    private String fileName;

    /**
     * Optional and null when absent. fileName and itemType are required.
     */
    @Attribute(name = "description", required = false)
    private String description;

    /**
     * Must equal an ItemTypeType name exactly, or parsing fails.
     */
    @Attribute(name = "itemType")
    private ItemTypeType itemType;

    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;
}
