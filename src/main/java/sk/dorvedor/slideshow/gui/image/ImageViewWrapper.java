package sk.dorvedor.slideshow.gui.image;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.gui.HideAnimation;

/**
 * Image view(s) of a panel. Besides showing images it runs the item's animation: the image is
 * animated away at the end of its time with an effect of the item.
 */
public abstract class ImageViewWrapper {

    private static final Random RANDOM = new Random(System.nanoTime());

    /**
     * Animation of the current item's image, or null.
     */
    protected Animation itemAnimation;

    /**
     * Shows the bitmap, with the panel's transition if there is one.
     */
    public abstract void showWithTransition(Bitmap bitmap);

    public abstract void hide();

    public abstract void setScaleType(ScaleType scaleType);

    /**
     * The view that shows the current image.
     */
    protected abstract ImageView getCurrentView();

    /**
     * Starts the item's animation on the image just shown: after delay ms one effect, picked at
     * random from the item's animations, moves the image away during duration ms, and the image
     * stays away until the next one is shown. Nothing happens without a duration or animations.
     */
    public void setAnimation(int duration, int delay, Set<AnimationType> animations) {
        itemAnimation = null;
        if (duration <= 0 || animations == null || animations.isEmpty()) {
            return;
        }
        List<AnimationType> types = new ArrayList<>(animations);
        AnimationType type = types.get(RANDOM.nextInt(types.size()));
        ImageView view = getCurrentView();
        Animation animation = createAnimation(type, view);
        if (animation == null) {
            return;
        }
        animation.setDuration(duration);
        animation.setStartOffset(Math.max(delay, 0));
        animation.setFillAfter(true);
        itemAnimation = animation;
        view.startAnimation(animation);
    }

    /**
     * True when the item's animation has begun, so the current image is (partly) gone.
     */
    protected boolean isImageAnimatedAway() {
        return itemAnimation != null && itemAnimation.hasStarted();
    }

    /**
     * Creates the effect that moves the view's image away, or null for none.
     */
    protected static Animation createAnimation(AnimationType animationType, View view) {
        AnimationType type = animationType;
        if (type == AnimationType.RANDOM) {
            // Choose random animation from AnimationType.WITHOUT_RANDOM_NONE
            type = AnimationType.WITHOUT_RANDOM_NONE[RANDOM.nextInt(AnimationType.WITHOUT_RANDOM_NONE.length)];
        }
        float centerX = view.getWidth() / 2.0F;
        float centerY = view.getHeight() / 2.0F;
        // Cases match on ordinal, so reordering AnimationType constants silently changes which
        // effect each type produces; ordinal 0 (NONE) yields no animation.
        switch (type.ordinal()) {
            case 1:
                // fade out
                return new AlphaAnimation(1, 0);
            case 2:
                // slide to the right
                return new TranslateAnimation(0, view.getWidth(), 0, 0);
            case 3:
                // slide to the left
                return new TranslateAnimation(0, -view.getWidth(), 0, 0);
            case 4:
                // slide up
                return new TranslateAnimation(0, 0, 0, -view.getHeight());
            case 5:
                // slide down
                return new TranslateAnimation(0, 0, 0, view.getHeight());
            case 6:
                // shrink to the center
                return new ScaleAnimation(1, 0, 1, 0, centerX, centerY);
            case 7: {
                // shrink and rotate around the center
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(new ScaleAnimation(1, 0, 1, 0, centerX, centerY));
                set.addAnimation(new RotateAnimation(0, 360, centerX, centerY));
                return set;
            }
            case 8: {
                // grow and fade out
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(new ScaleAnimation(1, 2, 1, 2, centerX, centerY));
                set.addAnimation(new AlphaAnimation(1, 0));
                return set;
            }
            case 9:
                return new HideAnimation();
            default:
                return null;
        }
    }

    /**
     * Android scale type of the same name.
     */
    protected static ImageView.ScaleType toImageScaleType(ScaleType scaleType) {
        return ImageView.ScaleType.valueOf(scaleType.name());
    }
}
