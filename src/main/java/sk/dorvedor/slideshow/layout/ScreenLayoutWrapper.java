package sk.dorvedor.slideshow.layout;

import lombok.Getter;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;

/**
 * The screen layout shown now. Without a stored layout (nothing scheduled) the id is null and
 * the screen gets one full-screen panel.
 */
@Getter
public class ScreenLayoutWrapper {

    private final Integer id;
    private final String name;
    /** Rotation of the whole screen in degrees. */
    private final int rotation;
    private final boolean powerOff;

    ScreenLayoutWrapper(final ScreenLayout layout) {
        this.id = layout.getId();
        this.name = layout.getName();
        this.rotation = layout.getRotation();
        this.powerOff = layout.isPowerOff();
    }

    /**
     * The fallback has an empty name, no rotation and the power on. Its null id makes all such
     * results equal when the resolver compares ids.
     */
    ScreenLayoutWrapper() {
        this.id = null;
        this.name = "";
        this.rotation = 0;
        this.powerOff = false;
    }
}
