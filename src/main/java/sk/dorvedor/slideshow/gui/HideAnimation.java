package sk.dorvedor.slideshow.gui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation that keeps the view fully transparent for its whole duration, so the view is hidden
 * and shows again at once when the animation ends.
 */
public class HideAnimation extends Animation {

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Alpha 0 is set on every frame, whatever the interpolated time, so the view stays
        // invisible throughout.
        t.setAlpha(0f);
    }
}
