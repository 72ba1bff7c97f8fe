package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import lombok.Getter;
import lombok.Setter;

/**
 * Key and value of a property map entry. An empty element reads as an empty value, never null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "PropertyType")
public class PropertyType {

    /**
     * Required: a property element without key fails to parse. Duplicate keys are not checked
     * here.
     */
    @Attribute(name = "key")
    private String key;

    @Text(required = false)
    private String value = "";
}
