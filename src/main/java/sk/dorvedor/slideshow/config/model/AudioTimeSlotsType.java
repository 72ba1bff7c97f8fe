/*
 * Binds the audio schedule from the v4_0 configuration XML: a list of per-slot playlist
 * assignments and a uniform slot, each optional.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "AudioTimeSlotsType")
public class AudioTimeSlotsType {

    /**
     * Inline means the timeSlot elements sit directly under this element with no wrapping list
     * element; when none are present the field can stay null.
     */
    @ElementList(inline = true, entry = "timeSlot", name = "timeSlot", required = false)
    private List<PanelTimeSlotType> timeSlot;

    @Element(name = "uniformTimeSlot", required = false)
    private PanelUniformTimeSlotType uniformTimeSlot;

    public List<PanelTimeSlotType> getTimeSlot() {
        return timeSlot;
    }

    public PanelUniformTimeSlotType getUniformTimeSlot() {
        return uniformTimeSlot;
    }

    public void setTimeSlot(List<PanelTimeSlotType> timeSlot) {
        this.timeSlot = timeSlot;
    }

    public void setUniformTimeSlot(PanelUniformTimeSlotType uniformTimeSlot) {
        this.uniformTimeSlot = uniformTimeSlot;
    }

}
