package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Message of the device's own RSS feed. An empty description reads as empty, never null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "RssServerMessageType")
public class RssServerMessageType {

    @Attribute(name = "id")
    private long id;

    @Attribute(name = "title")
    private String title;

    /**
     * The empty default means a message without a description element keeps an empty string rather
     * than null.
     */
    @Element(name = "description", required = false)
    private String description = "";
}
