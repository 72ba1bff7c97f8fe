package sk.dorvedor.slideshow.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Android implementation of {@link MediaUtils}, plus text drawing for the bitmap panels.
 */
public class MediaUtilsImpl implements MediaUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MediaUtilsImpl.class);

    /**
     * Draws one line of text centred in the rectangle. The paint's current text size is the
     * largest size used; it is reduced until the text fits the rectangle, and the paint keeps the
     * reduced size. The rectangle is changed to the bounds of the drawn text.
     */
    public static void drawTextInRectangle(Canvas canvas, String text, Paint paint, Rectangle rect) {
        float textWidth = paint.measureText(text);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        // The max with 1 avoids dividing by zero for empty text, and capping the scale at 1 never
        // enlarges. Example: text 400 px wide in a 200 px rectangle gives scale 0.5.
        float scale = Math.min(1f, Math.min(rect.width / Math.max(textWidth, 1f), rect.height / Math.max(textHeight, 1f)));
        if (scale < 1f) {
            paint.setTextSize(paint.getTextSize() * scale);
            // Measured again rather than scaled, so the centring uses the real size of the reduced
            // text.
            textWidth = paint.measureText(text);
            metrics = paint.getFontMetrics();
            textHeight = metrics.descent - metrics.ascent;
        }
        rect.x += Math.round((rect.width - textWidth) / 2);
        rect.y += Math.round((rect.height - textHeight) / 2);
        rect.width = Math.round(textWidth);
        rect.height = Math.round(textHeight);
        // ascent is negative, so the baseline lies that far below the top of the text bounds.
        canvas.drawText(text, rect.x, rect.y - metrics.ascent, paint);
    }

    @Override
    public void formatVideoInfo(String relativeFileName, StringBuilder sb) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(new File(FileConstants.CONTENT_PATH, relativeFileName).getAbsolutePath());
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (width != null && height != null) {
                sb.append(width).append('x').append(height);
            }
            if (duration != null) {
                // The duration is in milliseconds, so 95000 gives "01:35". Minutes are not wrapped
                // into hours.
                long seconds = Long.parseLong(duration) / 1000;
                sb.append(width != null && height != null ? ", " : "")
                        .append(String.format("%02d:%02d", seconds / 60, seconds % 60));
            }
        } catch (Exception e) {
            // On a bad number, any size already appended stays in sb.
            LOG.warn("Can't read video info of '{}'", relativeFileName, e);
        } finally {
            try {
                // Failures to release are ignored so they never hide the result.
                retriever.release();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
