package sk.dorvedor.slideshow.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.gui.click.ItemClickResolver;

/**
 * Layout that is able to round corners of layout.
 */
public class RoundedRelativeLayout extends RelativeLayout {

  private static final Logger LOG = LoggerFactory.getLogger(RoundedRelativeLayout.class);

  /**
   * Corner radii of the layout.
   */
  private float[] cornerRadii;

  /**
   * Outline path of the layout, used for clipping and drawing the border.
   */
  private Path path;

  /**
   * Paint object that's being used to draw border stroke.
   */
  private Paint strokePaint;

  /**
   * Bitmap containing the pre-drawn border stroke.
   */
  private Bitmap strokeBitmap;

  /**
   * DisplayItemThread handling events.
   */
  private DisplayItemThread displayItemThread;

  /**
   * Constructor.
   *
   * @param context     context
   * @param cornerRadii array containing corner radii
   * @param strokeWidth stroke width
   * @param strokeColor stroke color
   */
  public RoundedRelativeLayout(Context context, float[] cornerRadii, int strokeWidth, Integer strokeColor) {
    super(context);
    setCornerRadii(cornerRadii);
    if (strokeColor != null && strokeWidth > 0) {
      strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      strokePaint.setAntiAlias(true);
      strokePaint.setStyle(Paint.Style.STROKE);
      // The stroke is doubled because the bitmap is clipped to the path: a centred stroke loses
      // its outer half, leaving strokeWidth visible inside.
      strokePaint.setStrokeWidth(strokeWidth * 2);
      strokePaint.setColor(strokeColor);
    }
  }

  /**
   * Refreshes border/path.
   *
   * @param w width in pixels
   * @param h height in pixels
   */
  private void refreshBorder(int w, int h) {
    // The path is built even without rounding when a stroke exists, since the stroke bitmap is
    // drawn along it.
    if (cornerRadii != null || strokePaint != null) {
      path = new Path();
      if (cornerRadii != null) {
        path.addRoundRect(new RectF(0, 0, w, h), cornerRadii, Path.Direction.CW);
      } else {
        path.addRect(new RectF(0, 0, w, h), Path.Direction.CW);
      }

      // A bitmap cannot be created with zero size, so the stroke waits until onSizeChanged gives
      // real dimensions.
      if (strokePaint != null && w > 0 && h > 0) {
        strokeBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas strokeCanvas = new Canvas(strokeBitmap);
        strokeCanvas.clipPath(path);
        strokeCanvas.drawPath(path, strokePaint);
      }
    }
  }

  /**
   * Changes corner radii and redraws layout.
   *
   * @param mirrorX mirrors along X-axis
   * @param mirrorY mirrors along Y-axis
   */
  public void changeLayout(boolean mirrorX, boolean mirrorY) {
    if (cornerRadii != null) {
      if (mirrorX) {
        // Mirroring on X swaps the left and right corners in place: pairs 0 and 1 swap, 2 and 3
        // swap. The shared array passed in is modified too.
        float tmp = cornerRadii[0];
        cornerRadii[0] = cornerRadii[1] = cornerRadii[2];
        cornerRadii[3] = cornerRadii[2] = tmp;
        tmp = cornerRadii[4];
        cornerRadii[4] = cornerRadii[5] = cornerRadii[6];
        cornerRadii[7] = cornerRadii[6] = tmp;
      }

      if (mirrorY) {
        // Mirroring on Y swaps the top and bottom corners: pairs 0 and 3 swap, 1 and 2 swap.
        float tmp = cornerRadii[0];
        cornerRadii[0] = cornerRadii[1] = cornerRadii[6];
        cornerRadii[7] = cornerRadii[6] = tmp;
        tmp = cornerRadii[2];
        cornerRadii[2] = cornerRadii[3] = cornerRadii[4];
        cornerRadii[5] = cornerRadii[4] = tmp;
      }

      refreshBorder(getWidth(), getHeight());
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Clip canvas with corner radii path border, if it exists
    if (cornerRadii != null && path != null) {
      canvas.clipPath(path);
    }
    // A failing child draw is logged and shown as a toast, not allowed to crash the app; the
    // stroke is still drawn afterwards.
    try {
      super.dispatchDraw(canvas);
    } catch (Exception e) {
      LOG.error("Can't render layout", e);
      Toast.makeText(ContextHolder.CONTEXT, "Can't render: " + e, Toast.LENGTH_SHORT).show();
    }

    // Draw stroke
    if (strokeBitmap != null) {
      // Drawn after the children, so the border stays on top of the content.
      canvas.drawBitmap(strokeBitmap, 0, 0, null);
    }
  }

  public float[] getCornerRadii() {
    return cornerRadii;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Only ACTION_DOWN is inspected, and false is always returned so children still receive the
    // touch. Coordinates are percentages of the layout size.
    if (displayItemThread != null && event.getAction() == MotionEvent.ACTION_DOWN) {
      ItemClickResolver clickResolver = displayItemThread.getItemClickResolver();
      if (clickResolver == null) {
        return false;
      }
      clickResolver.onClick(
              event.getX() * 100f / getWidth(),
              event.getY() * 100f / getHeight()
      );
    }
    return false;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    refreshBorder(w, h);
  }

  /**
   * Updates corner radii array. If all values of array are zeroes, sets internal array
   * to null.
   *
   * @param cornerRadii array of 8 elements in X,Y order (0, 0, 1, 1, 2, 2, 3, 3),
   * where 0 means top left and then it goes clockwise
   */
  public void setCornerRadii(float[] cornerRadii) {
    // With all zero radii, clipping to a rounded path is skipped entirely.
    boolean hasNonZero = false;
    for (float radius : cornerRadii) {
      if (radius != 0) {
        hasNonZero = true;
        break;
      }
    }

    if (hasNonZero) {
      this.cornerRadii = cornerRadii;
    } else {
      this.cornerRadii = null;
    }
  }

  public void setDisplayItemThread(DisplayItemThread displayItemThread) {
    this.displayItemThread = displayItemThread;
  }
}
