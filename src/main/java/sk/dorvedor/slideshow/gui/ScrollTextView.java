package sk.dorvedor.slideshow.gui;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.utils.Consumer;

public class ScrollTextView extends TextView {

  private Scroller scroller;
  private boolean stopped = true;
  private int scrollSpeed;
  private Integer startX;
  private Integer startY;
  private Consumer<Integer> onScrollDoneListener;
  private int playId;

  public ScrollTextView(Context context) {
    super(context);
    setSingleLine(false);
    setHorizontallyScrolling(true);
    setEllipsize(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    }
  }

  /**
   * Calculates scrolling text height based on text, width and font size.
   *
   * @return text height
   */
  private int calculateScrollingHeight() {
    StaticLayout staticLayout = new StaticLayout(
            getText(),
            getPaint(),
            getWidth(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f, 0.0f,
            false
    );
    return staticLayout.getHeight();
  }

  /**
   * Calculates scrolling text width based on text and font size.
   *
   * @return text width
   */
  private int calculateScrollingWidth() {
    // Try gradually bigger maximum width values, until line actual width becomes sufficiently smaller
    int calculatedWidth = 0;
    // Tries maximum widths of 40000, 200000 and 1000000. If the text still nearly fills even the
    // last one, that last measured width is returned.
    for (int maxWidth = 40000; maxWidth <= 1000000; maxWidth *= 5) {
      calculatedWidth = (int) new StaticLayout(
              getText(),
              getPaint(),
              maxWidth,
              Layout.Alignment.ALIGN_NORMAL,
              1.0f, 0.0f,
              false
      ).getLineWidth(0);
      // Require a 10% margin below the maximum width
      if ((calculatedWidth * 1.1) < maxWidth) {
        break;
      }
    }
    return calculatedWidth;
  }

  private void setScrollSpeed(int scrollSpeed) {
    this.scrollSpeed = scrollSpeed;
  }

  /**
   * Initializes scroller and starts scrolling.
   *
   * @param toRight           should scroll to right? (assumed lTr text direction)
   * @param isHorizontalScroll are we scrolling horizontally?
   */
  private void startScroll(boolean toRight, boolean isHorizontalScroll) {
    if (!stopped) {
      stopScroll();
    }

    scroller = new Scroller(getContext(), new LinearInterpolator());
    setScroller(scroller);

    // Remembers the original scroll position only once, so stopScroll restores it even after
    // several restarts.
    if (startX == null) {
      startX = getScrollX();
    }
    if (startY == null) {
      startY = getScrollY();
    }

    stopped = false;
    if (isHorizontalScroll) {
      int scrollWidth = calculateScrollingWidth();
      int dx = getWidth() + scrollWidth;
      // Duration is 20 ms for every scrollSpeed pixels, for example dx=2000 and speed 4 gives
      // 10000 ms. Integer division means a distance below the speed gives 0 ms, and a speed of 0
      // throws.
      int duration = (dx / scrollSpeed) * 20;
      // The text starts just off screen and crosses the whole view: from -width to the text width
      // when moving left-to-right, or reversed for toRight.
      scroller.startScroll(toRight ? dx - getWidth() : -getWidth(), 0, toRight ? -dx : dx, 0, duration);
    } else {
      int scrollHeight = calculateScrollingHeight();
      // The text starts below the view (at -height) and ends fully above it; the extra 8 px adds
      // margin.
      int dy = getHeight() + 8 + scrollHeight;
      int duration = (dy / scrollSpeed) * 20;
      scroller.startScroll(0, -getHeight(), 0, dy, duration);
    }
  }

  /**
   * Stops scrolling (if there is any scrolling happening).
   */
  private void stopScroll() {
    if (scroller != null) {
      stopped = true;
      // Abort the scroll animation
      scroller.abortAnimation();
      // Reset scroll properties
      setScrollX(startX);
      setScrollY(startY);
      invalidate();
    }
  }

  /**
   * Performs scrolling cycle and checks whether TextView has stopped scrolling.
   */
  @Override
  public void computeScroll() {
    super.computeScroll();

    // If there is scroller and it has finished scrolling, notify that scrolling is over & abort scroll
    if (scroller != null && scroller.isFinished() && !stopped) {
      stopped = true;
      scroller.abortAnimation();
      onScrollDoneListener.accept(playId);
    }
  }

  /**
   * Sets function that is called when scroll is done.
   *
   * @param onScrollDoneListener done scroll function; first parameter is ID of played item
   */
  public void setOnScrollDoneListener(Consumer<Integer> onScrollDoneListener) {
    this.onScrollDoneListener = onScrollDoneListener;
  }

  /**
   * Set text to text view. This method performs needed configuration based on
   * provided TextModel data.
   *
   * @param textModel TextModel object
   * @param textSize  text size in pixels
   * @param playId    ID of played text
   */
  public void setText(TextModel textModel, int textSize, int playId) {
    this.playId = playId;
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    CharSequence text;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Pre-compute text layout
      text = PrecomputedText.create(textModel.getText(), getTextMetricsParams());
    } else {
      text = textModel.getText();
    }
    setText(text, BufferType.SPANNABLE);
    setTextColor(textModel.getTextColor());
    // Vertical scrolling needs wrapped lines, so horizontal scrolling is turned off for it.
    setHorizontallyScrolling(!textModel.isVerticalScroll());
    setGravity(textModel.isVerticalScroll() || textModel.isHorizontalScroll()
            ? Gravity.LEFT | Gravity.CENTER_VERTICAL
            : Gravity.CENTER);
    setTextDirection(textModel.isToRight()
            ? TEXT_DIRECTION_RTL
            : TEXT_DIRECTION_LTR);
    if (textModel.isHorizontalScroll() && textModel.getText().length() > 0) {
      setScrollSpeed(textModel.getScrollSpeed());
      startScroll(textModel.isToRight(), true);
    } else if (!textModel.isHorizontalScroll() && !textModel.isVerticalScroll()) {
      // Static text, nothing to scroll
      stopScroll();
    } else if (textModel.isVerticalScroll() && textModel.getText().length() > 0) {
      setScrollSpeed(textModel.getScrollSpeed());
      startScroll(false, false);
    } else {
      // A scroll mode with empty text finishes at once, so the item does not wait on a scroll that
      // never ends.
      stopScroll();
      onScrollDoneListener.accept(playId);
    }
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Hiding the view stops scrolling and resets the position without calling the done listener.
    if (visibility == GONE || visibility == INVISIBLE) {
      stopScroll();
    }
  }
}
