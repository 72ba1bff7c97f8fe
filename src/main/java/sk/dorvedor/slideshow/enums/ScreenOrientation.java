package sk.dorvedor.slideshow.enums;

import sk.dorvedor.slideshow.SelectItem;

/**
 * Screen orientation setting. ROTATE_0..ROTATE_3 must stay consecutive: their offset from
 * ROTATE_0 is the system user_rotation value.
 */
public enum ScreenOrientation implements SelectItem {
    DEFAULT,
    ROTATE_0,
    ROTATE_1,
    ROTATE_2,
    ROTATE_3,
    PORTRAIT,
    LANDSCAPE;

    @Override
    public String getDesc() {
        return "screen_orientation_" + name();
    }
}
