package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * User settings; when it has no setting element the list is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "SettingsType")
public class SettingsType {

    /**
     * Optional inline list. Callers must handle null when the element has no setting entries.
     */
    @ElementList(name = "setting", entry = "setting", inline = true, required = false)
    private List<SettingType> setting;
}
