package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Has no fields, so the element is parsed only as a marker that uniform slots are used.
 */
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "PanelUniformTimeSlotType")
public class PanelUniformTimeSlotType {

}
