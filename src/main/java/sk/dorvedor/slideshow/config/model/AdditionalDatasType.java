package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Additional data, e.g. the hardware driver; when it has no data element the list is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "AdditionalDatasType")
public class AdditionalDatasType {

    /**
     * Inline: data elements sit directly under the section, with no wrapper element.
     */
    @ElementList(name = "data", entry = "data", inline = true, required = false)
    private List<AdditionalDataType> data;
}
