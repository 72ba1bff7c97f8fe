package sk.dorvedor.slideshow.enums;

/**
 * Background drawn behind an image that does not fill its panel: nothing, or a blurred copy of
 * the image whose colors are shifted by {@link #getColorShift()} (added to each RGB channel).
 */
public enum ImageBackgroundType {
    NONE(0),
    BLURRED(0),
    BLURRED_DARKER(-80),
    BLURRED_LIGHTER(80);

    private final int colorShift;

    ImageBackgroundType(final int colorShift) {
        this.colorShift = colorShift;
    }

    public int getColorShift() {
        return colorShift;
    }
}
