package sk.dorvedor.slideshow.gui.play;

import java.util.EnumSet;
import java.util.Set;

import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.ImageBackgroundType;
import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;

/**
 * Image file; the item may add a caption (descText, textColor), a blurred background
 * (imageBackgroundType) and an animation moving it away at its end (animationTypes, animationSpeed).
 */
public class ImageToPlay extends ToPlay {

    @Override
    public void prepare(final ShowHelper showHelper) {
        showHelper.prepareImage(getContent(), getProperty("descText"), getBackgroundType(), getPlayId());
    }

    @Override
    public void play(final ShowHelper showHelper) throws CantShowException {
        showHelper.showImage(getContent(), getProperty("descText"), getProperty("textColor"), getBackgroundType(),
                getAnimationDuration(this), getAnimationDelay(this), getAnimations(this), getPlayId());
    }

    private ImageBackgroundType getBackgroundType() {
        final String type = getProperty("imageBackgroundType");
        // Missing or empty means NONE; any other text must be an exact constant name, or valueOf
        // throws.
        return type == null || type.isEmpty() ? ImageBackgroundType.NONE : ImageBackgroundType.valueOf(type);
    }

    /**
     * Animations chosen for the item (names separated by commas); empty for none.
     */
    static Set<AnimationType> getAnimations(final ToPlay toPlay) {
        final Set<AnimationType> animations = EnumSet.noneOf(AnimationType.class);
        final String types = toPlay.getProperty("animationTypes");
        if (types != null) {
            for (String type : types.split(",")) {
                if (!type.trim().isEmpty()) {
                    // Names are trimmed and blank entries skipped; an unknown name throws
                    // IllegalArgumentException.
                    animations.add(AnimationType.valueOf(type.trim()));
                }
            }
        }
        return animations;
    }

    /**
     * Duration in milliseconds of the animation that moves the image away at the end of its time:
     * 5 s divided by the animation speed, at most the item length; 0 (no animation) without a
     * positive speed.
     */
    static int getAnimationDuration(final ToPlay toPlay) {
        final String speed = toPlay.getProperty("animationSpeed");
        // A non-numeric speed throws NumberFormatException.
        if (speed == null || speed.isEmpty() || Integer.parseInt(speed) <= 0) {
            return 0;
        }
        // E.g. speed 2 gives 2500 ms; for a 2 s item it is capped to 2000 ms.
        return Math.min(5000 / Integer.parseInt(speed), toPlay.getLength() * 1000);
    }

    /**
     * Milliseconds after which the animation starts, so that it ends with the item.
     */
    static int getAnimationDelay(final ToPlay toPlay) {
        // E.g. a 10 s item with a 2500 ms animation starts it after 7500 ms; never negative.
        return Math.max(0, toPlay.getLength() * 1000 - getAnimationDuration(toPlay));
    }
}
