package sk.dorvedor.slideshow.config.model;

import java.time.LocalDateTime;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Information about the export: app version, time and the user's description.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "InfoType")
public class InfoType {

    /**
     * version and exported are required: an info element without either fails to parse.
     */
    @Attribute(name = "version")
    private String version;

    @Attribute(name = "exported")
    private LocalDateTime exported;

    /**
     * A child element rather than an attribute. Null when absent.
     */
    @Element(name = "description", required = false)
    private String description;
}
