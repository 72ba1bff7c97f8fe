package sk.dorvedor.slideshow.gui.video;

import android.content.Context;
import android.widget.FrameLayout;

import sk.dorvedor.slideshow.enums.ScaleType;

/**
 * Frame that sizes itself to the video's aspect ratio inside the space it is given: FIT_CENTER
 * (and CENTER) fit the whole video, CENTER_CROP covers the space (the overflow is cut by the
 * panel), FIT_XY stretches to the space.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    private float aspectRatio;
    private ScaleType resizeMode = ScaleType.FIT_CENTER;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    /**
     * Width divided by height of the video; 0 or less fills the space.
     */
    public void setAspectRatio(float aspectRatio) {
        // Layout is requested only on a real change.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setResizeMode(ScaleType resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Measured size is kept: the ratio is unknown, the video is stretched, or a side is 0
        // (which would also divide by 0 below).
        if (aspectRatio <= 0 || resizeMode == ScaleType.FIT_XY || width == 0 || height == 0) {
            return;
        }
        // Compares the video's width/height with the space's width/height.
        boolean videoWider = aspectRatio > (float) width / height;
        // Cropping keeps the side that is too short and enlarges the other; fitting shrinks the
        // side that is too long.
        if (videoWider == (resizeMode == ScaleType.CENTER_CROP)) {
            // Example: a 1000x1000 space with ratio 2.0 gives 2000x1000 when cropping.
            width = Math.round(height * aspectRatio);
        } else {
            // Example: a 1000x1000 space with ratio 2.0 gives 1000x500 when fitting.
            height = Math.round(width / aspectRatio);
        }
        // Measured again with exact sizes so the children get the adjusted size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
