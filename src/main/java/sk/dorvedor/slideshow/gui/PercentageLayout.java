/*
 * Lays out children in rectangles given as percentages of the layout's own size, turned by a
 * rotation of 0, 90, 180 or 270 degrees. onMeasure sizes each child from its width and height
 * percentages, swapping the axes for 90 and 270. onLayout maps each percentage rectangle into the
 * rotated frame, converts it to pixels, and then turns the box about its centre so that the
 * child's own rotation, applied in addView, makes it fill the target area. Touch events are passed
 * to the activity's listener without being consumed.
 */
package sk.dorvedor.slideshow.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import sk.dorvedor.slideshow.ContextHolder;

public class PercentageLayout extends ViewGroup {

    /**
     * Degrees. Any value other than 90, 180 or 270 is laid out like 0.
     */
    private int rotation;

    public PercentageLayout(Context context) {
        this(context, null);
    }

    public PercentageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        // A child keeps the rotation that was set when it was added; a later setRotation does not
        // update existing children.
        child.setRotation(rotation);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // onLayout and onMeasure cast children's params to this class's LayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Defaults to the whole layout area.
        return new LayoutParams(0, 0, 100, 100);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ContextHolder.ACTIVITY.getTouchListener().onTouch(this, ev);
        // Returning false lets children still receive the event after it is forwarded.
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            float xPercentage = lp.xPercentage;
            float yPercentage = lp.yPercentage;
            float widthPercentage = lp.widthPercentage;
            float heightPercentage = lp.heightPercentage;
            switch (rotation) {
                case 0:
                    break;
                case 90:
                    // Example at 90 degrees: x=10, y=20, w=30, h=40 becomes x=100-(20+40)=40,
                    // y=10, w=40, h=30.
                    xPercentage = 100 - (lp.yPercentage + lp.heightPercentage);
                    yPercentage = lp.xPercentage;
                    widthPercentage = lp.heightPercentage;
                    heightPercentage = lp.widthPercentage;
                    break;
                case 180:
                    xPercentage = 100 - (lp.xPercentage + lp.widthPercentage);
                    yPercentage = 100 - (lp.yPercentage + lp.heightPercentage);
                    break;
                case 270:
                    xPercentage = lp.yPercentage;
                    yPercentage = 100 - (lp.xPercentage + lp.widthPercentage);
                    widthPercentage = lp.heightPercentage;
                    heightPercentage = lp.widthPercentage;
                    break;
            }
            int childLeft = Math.round((width * xPercentage) / 100);
            int childRight = Math.round((width * (xPercentage + widthPercentage)) / 100);
            int childTop = Math.round((height * yPercentage) / 100);
            int childBottom = Math.round((height * (yPercentage + heightPercentage)) / 100);
            switch (rotation) {
                case 0:
                    break;
                // Continuing the example in a 1000×500 layout: the box 400..800 × 50..200 has
                // centre (600,125). It becomes 525..675 × -75..325, which is 150 wide and 400
                // tall, so after the child's 90-degree rotation it covers the 400×150 target.
                case 90: {
                    int centerX = (childLeft + childRight) / 2;
                    int centerY = (childTop + childBottom) / 2;
                    int vyL = childLeft - centerX;
                    int vyT = childTop - centerY;
                    int vyR = childRight - centerX;
                    int vyB = childBottom - centerY;
                    childLeft = centerX - vyB;
                    childRight = centerX - vyT;
                    childTop = centerY + vyL;
                    childBottom = centerY + vyR;
                }
                break;
                // Mirroring about the centre leaves the box unchanged apart from integer rounding.
                // Only the percentage mapping above moves it.
                case 180: {
                    int tmp;
                    int centerX = (childLeft + childRight) / 2;
                    int centerY = (childTop + childBottom) / 2;
                    tmp = centerX - (childLeft - centerX);
                    childLeft = centerX - (childRight - centerX);
                    childRight = tmp;
                    tmp = centerY - (childTop - centerY);
                    childTop = centerY - (childBottom - centerY);
                    childBottom = tmp;
                }
                break;
                case 270: {
                    int centerX = (childLeft + childRight) / 2;
                    int centerY = (childTop + childBottom) / 2;
                    int vyL = childLeft - centerX;
                    int vyT = childTop - centerY;
                    int vyR = childRight - centerX;
                    int vyB = childBottom - centerY;
                    childLeft = centerX + vyT;
                    childRight = centerX + vyB;
                    childTop = centerY - vyR;
                    childBottom = centerY - vyL;
                }
                break;
            }
            // Pixel sizes of the unrotated box are written back into the params.
            lp.width = childRight - childLeft;
            lp.height = childBottom - childTop;
            child.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        boolean switchedAxes = (rotation == 90 || rotation == 270);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // With 90 or 270 degrees the child's own width spans the layout's height, so the
            // layout sizes swap.
            float widthPercentage = lp.widthPercentage;
            float heightPercentage = lp.heightPercentage;
            // Matching the layout example: at 90 degrees in 1000×500, widthPercentage 30 gives
            // 500×30/100 = 150 px, the same width onLayout assigns.
            int childSizeWidth = Math.round(((!switchedAxes ? sizeWidth : sizeHeight) * widthPercentage) / 100);
            int childSizeHeight = Math.round(((!switchedAxes ? sizeHeight : sizeWidth) * heightPercentage) / 100);
            int childWidth = MeasureSpec.makeMeasureSpec(childSizeWidth, !switchedAxes ? modeWidth : modeHeight);
            int childHeight = MeasureSpec.makeMeasureSpec(childSizeHeight, !switchedAxes ? modeHeight : modeWidth);
            measureChild(child, childWidth, childHeight);
        }
        // The layout takes exactly the parent's offered sizes, whatever the children measured.
        setMeasuredDimension(sizeWidth, sizeHeight);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Percentages run from 0 to 100 of the layout. Width and height percentages are fixed, while
     * the position can be moved through the setters. The MATCH_PARENT sizes are overwritten in
     * pixels by onLayout, and equals and hashCode compare only the percentages.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        private float xPercentage;
        private float yPercentage;
        private final float widthPercentage;
        private final float heightPercentage;

        @Override
        public String toString() {
            return "LayoutParams{"
                    + "xPercentage=" + xPercentage
                    + ", yPercentage=" + yPercentage
                    + ", widthPercentage=" + widthPercentage
                    + ", heightPercentage=" + heightPercentage
                    + '}';
        }

        public LayoutParams(float xPercentage, float yPercentage, float widthPercentage, float heightPercentage) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.widthPercentage = widthPercentage;
            this.heightPercentage = heightPercentage;
            this.xPercentage = xPercentage;
            this.yPercentage = yPercentage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            LayoutParams that = (LayoutParams) o;
            return Float.compare(that.xPercentage, xPercentage) == 0
                    && Float.compare(that.yPercentage, yPercentage) == 0
                    && Float.compare(that.widthPercentage, widthPercentage) == 0
                    && Float.compare(that.heightPercentage, heightPercentage) == 0;
        }

        public float getHeightPercentage() {
            return heightPercentage;
        }

        public float getWidthPercentage() {
            return widthPercentage;
        }

        public float getxPercentage() {
            return xPercentage;
        }

        public float getyPercentage() {
            return yPercentage;
        }

        @Override
        public int hashCode() {
            return Objects.hash(xPercentage, yPercentage, widthPercentage, heightPercentage);
        }

        public void setxPercentage(float xPercentage) {
            this.xPercentage = xPercentage;
        }

        public void setyPercentage(float yPercentage) {
            this.yPercentage = yPercentage;
        }
    }
}
