package sk.dorvedor.slideshow.database.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Screen layout (table screen_layout): a set of panels shown together.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScreenLayout {

    /**
     * Null until the layout is stored.
     */
    private Integer id;
    private String name;
    /**
     * Screen rotation in degrees.
     */
    private short rotation;
    /**
     * Minutes the layout stays when layouts rotate periodically; 0 means it takes no part.
     */
    private float interval;
    private boolean screenSaver;
    private boolean powerOff;

    public ScreenLayout(final String name, final short rotation, final float interval, final boolean screenSaver,
            final boolean powerOff) {
        this(null, name, rotation, interval, screenSaver, powerOff);
    }
}
