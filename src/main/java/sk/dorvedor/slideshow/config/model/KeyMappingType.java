package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Actions a key runs on press and release (names of KeyAction.Action), with their parameters.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "KeyMappingType")
public class KeyMappingType {

    /**
     * keyCode and actionDown are required. actionUp is null when the key has no release action.
     */
    @Attribute(name = "keyCode")
    private int keyCode;

    @Attribute(name = "actionDown")
    private String actionDown;

    @Attribute(name = "actionUp", required = false)
    private String actionUp;

    /**
     * Parameters shared by the down and up actions.
     */
    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;
}
