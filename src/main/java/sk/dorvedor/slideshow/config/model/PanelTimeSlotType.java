/*
 * Binds one timeSlot element that assigns a playlist, by its id, to a day and an hour, all three
 * read from XML attributes.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "PanelTimeSlotType")
public class PanelTimeSlotType {

    /**
     * Each of the three attributes is required, so an element missing one fails deserialization
     * instead of leaving the field at zero.
     */
    @Attribute(name = "day", required = true)
    private int day;

    @Attribute(name = "hour", required = true)
    private int hour;

    @Attribute(name = "playlistId", required = true)
    private long playlistId;

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

}
