package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import lombok.Getter;
import lombok.Setter;

/**
 * Additional data of a type, e.g. HARDWARE_DRIVER with the driver file's JSON.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "AdditionalDataType")
public class AdditionalDataType {

    /**
     * Required: a data element without type fails to parse.
     */
    @Attribute(name = "type")
    private String type;

    /**
     * Element text. A data element with no text leaves value null.
     */
    @Text(required = false)
    private String value;
}
