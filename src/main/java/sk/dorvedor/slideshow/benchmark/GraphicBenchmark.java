/*
 * Times in-memory drawing with Android's graphics API. A small RGB_565 bitmap gets one rectangle,
 * then a 1700×950 ARGB_8888 bitmap is drawn on 28 times with text, a transformed copy of itself,
 * rectangles, a rounded path, a round rect and a circle. The result is compressed to JPEG in
 * memory, decoded back, and its width is checked.
 */
package sk.dorvedor.slideshow.benchmark;

import text.TextHelpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Graphic manipulation in RAM
 *
 */
public class GraphicBenchmark extends AbstractBenchmark {

    @Override
    protected void doCalculations() {
        // Create single bitmap
        Bitmap image = Bitmap.createBitmap(250, 350, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(image);

        Paint rectPaint = new Paint();
        rectPaint.setStrokeWidth(5);
        rectPaint.setColor(Color.BLUE);
        canvas.drawRect(50, 50, 190, 290, rectPaint);

        // Create big bitmap
        image = Bitmap.createBitmap(1700, 950, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(image);

        // Draw many stuff
        for (int i = 0; i < 28; i++) {
            // save() here and restore() at the end of the loop undo the clips set during the pass,
            // so each pass starts with the full canvas instead of narrowing clips from earlier
            // passes.
            canvas.save();
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            // Text size grows by 2 per pass, starting at 0; with y at 0 the baseline sits on the
            // top edge.
            textPaint.setTextSize(i * 2);
            textPaint.setTypeface(i % 2 == 0 ? Typeface.DEFAULT_BOLD : Typeface.MONOSPACE);
            textPaint.setColor(Color.argb(50, 50, 50, i * 2 + 10));
            canvas.drawText("Text 123456 how are you?", i, 0, textPaint);
            canvas.clipRect(i + 10, 10, 1695, 945);
            Matrix matrix = new Matrix();
            matrix.postTranslate(10, 10);
            matrix.preScale(0.5f, 1.2f);
            matrix.postRotate(10);
            // The bitmap is drawn onto its own canvas: preScale applies the 0.5 × 1.2 scale first,
            // then the 10,10 translation, then postRotate's 10-degree turn about the origin.
            canvas.drawBitmap(image, matrix, null);
            Paint paint2 = new Paint();
            paint2.setColor(Color.argb(40, i * 5, 50, 250));
            paint2.setStrokeWidth(10.5f);
            canvas.drawRect(i * 5, 20, 50, 50, paint2);
            Path path = new Path();
            path.addRoundRect(new RectF(200, 250, 1690, 950), new float[]{10, 15, 5, 2, 8, 7, 6, 5}, Path.Direction.CW);
            canvas.clipPath(path);
            canvas.drawPath(path, paint2);
            paint2.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRoundRect(new RectF(400, 400, 450, 450), i * 5, 10, paint2);
            canvas.drawCircle(200, 200, i * 2 * 4, paint2);
            canvas.restore();
        }

        // Convert bitmap to JPEG and read it back
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        // Uses JPEG quality 80; after recycle() the source pixels are freed, so image must not be
        // drawn or read again.
        image.compress(Bitmap.CompressFormat.JPEG, 80, imageStream);
        image.recycle();

        Bitmap imageFromBytes = BitmapFactory.decodeStream(new ByteArrayInputStream(imageStream.toByteArray()));
        if (imageFromBytes.getWidth() != 1700) {
            throw new IllegalStateException(TextHelpers.newBuilderFromString("Bitmap width doesn't match (expected=1700, actual=")
                    .append(imageFromBytes.getWidth())
                    .toString());
        }
        imageFromBytes.recycle();
    }

    @Override
    public String getName() {
        return "Graphic processing";
    }

}
