package sk.dorvedor.slideshow.enums;

import sk.dorvedor.slideshow.SelectItem;

/**
 * Scaling of images and videos. Names equal android.widget.ImageView.ScaleType constants, which
 * ImageViewWrapper relies on.
 */
public enum ScaleType implements SelectItem {
    FIT_CENTER,
    CENTER,
    CENTER_CROP,
    FIT_XY;

    @Override
    public String getDesc() {
        return "scale_type_" + name();
    }
}
