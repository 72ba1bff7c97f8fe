package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Screen layouts; when it has no screenLayout element the list is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "ScreenLayoutsType")
public class ScreenLayoutsType {

    /**
     * Inline and optional: screenLayout elements sit directly in this element. With none, the
     * field stays null, not empty.
     */
    @ElementList(name = "screenLayout", entry = "screenLayout", inline = true, required = false)
    private List<ScreenLayoutType> screenLayout;
}
