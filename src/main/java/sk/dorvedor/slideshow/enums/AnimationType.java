package sk.dorvedor.slideshow.enums;

import sk.dorvedor.slideshow.SelectItem;

/**
 * Image change animation of an item. ImageViewWrapper picks the effect by ordinal, so the order
 * of the constants is fixed: NONE is 0, the effects 1..9 follow, RANDOM is last.
 */
public enum AnimationType implements SelectItem {
    NONE,
    FADE_OUT,
    MOVE_RIGHT,
    MOVE_LEFT,
    MOVE_TOP,
    MOVE_BOTTOM,
    ZOOM_OUT,
    ZOOM_OUT_ROTATE,
    ZOOM_IN,
    HIDE,
    RANDOM;

    /**
     * The real effects, the ones RANDOM chooses from.
     */
    public static final AnimationType[] WITHOUT_RANDOM_NONE = {FADE_OUT, MOVE_RIGHT, MOVE_LEFT, MOVE_TOP,
            MOVE_BOTTOM, ZOOM_OUT, ZOOM_OUT_ROTATE, ZOOM_IN, HIDE};

    @Override
    public String getDesc() {
        return "animation_type_" + name();
    }
}
