package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Item of a playlist and how long it is shown.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "ContentType")
public class ContentType {

    /**
     * Refers to the id of an ItemType in the same file.
     */
    @Attribute(name = "itemId")
    private long itemId;

    /**
     * Both attributes are required primitives: a content element missing either fails to parse.
     */
    @Attribute(name = "length")
    private int length;
}
