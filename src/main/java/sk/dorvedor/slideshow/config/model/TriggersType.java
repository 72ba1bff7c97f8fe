package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Triggers: the editor workspace (JSON) and the generated script. Empty elements read as empty
 * text, never null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "TriggersType")
public class TriggersType {

    /**
     * Both defaults are empty strings, so a missing workspace or code element never reads as null.
     */
    @Element(name = "workspace", required = false)
    private String workspace = "";

    @Element(name = "code", required = false)
    private String code = "";
}
