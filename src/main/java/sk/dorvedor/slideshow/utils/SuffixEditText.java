/*
 * An EditText that paints a suffix string just after the typed text on the first line, in the
 * current hint color. A separate TextPaint draws the suffix, and the text-size and typeface
 * overrides keep it in step with the field. Setting a new suffix triggers a redraw.
 */
package sk.dorvedor.slideshow.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * EditText with a suffix string at the end.
 */
@SuppressLint("AppCompatCustomView")
public class SuffixEditText extends EditText {
    private final TextPaint textPaint = new TextPaint();

    private String suffix;

    private final Rect firstLineBounds;

    public SuffixEditText(Context context) {
        super(context);
        textPaint.setColor(getCurrentHintTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getTextSize());
        textPaint.setTypeface(getTypeface());
        firstLineBounds = new Rect();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        getLineBounds(0, firstLineBounds);
        // The hint color is read again on each draw, so later color or state changes carry over to
        // the suffix.
        textPaint.setColor(getCurrentHintTextColor());
        super.onDraw(canvas);
        if (suffix != null) {
            String text = getText().toString();
            float x;
            if (text.length() > 0) {
                // The whole text is measured as one string with the suffix paint. For example,
                // with 16 px left padding and text 40 px wide, the suffix starts at x = 56.
                x = textPaint.measureText(text) + getPaddingLeft();
            } else {
                x = getPaddingLeft();
            }
            // Subtracting the paint's descent from the line bottom puts the suffix on the same
            // baseline as the first line of text.
            float y = firstLineBounds.bottom - textPaint.descent();
            canvas.drawText(suffix, x, y, textPaint);
        }
    }

    public void setSuffix(String newText) {
        this.suffix = newText;
        invalidate();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // After super converts the size, getTextSize() returns it in pixels, which is the unit the
        // paint needs.
        textPaint.setTextSize(getTextSize());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // applyDimension turns the unit into pixels. For example, 14 sp at a scaled density of 2
        // gives 28 px.
        textPaint.setTextSize(TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        // Called from the superclass constructor before the field is initialized
        if (textPaint != null) {
            textPaint.setTypeface(tf);
        }
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }
}
