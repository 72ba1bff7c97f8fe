package sk.dorvedor.slideshow.enums;

import sk.dorvedor.slideshow.SelectItem;

/**
 * Transition between images of a panel; stored by name in panel_item.animation_type.
 * CROSSFADE fades the old image out over the new one, CROSSFADE_TRUE fades both at once.
 */
public enum TransitionType implements SelectItem {
    NONE,
    CROSSFADE,
    CROSSFADE_TRUE;

    @Override
    public String getDesc() {
        return "transition_type_" + name();
    }
}
