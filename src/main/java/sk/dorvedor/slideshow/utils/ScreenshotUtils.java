package sk.dorvedor.slideshow.utils;

import tasks.ShowHelperCallable;

import app.platform.PixelCopyListener;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;

/**
 * Screenshot utilities.
 *
 */
public class ScreenshotUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenshotUtils.class);

    private static final File SCREENSHOT_FILE = new File(FileConstants.SCREENSHOT_FILE);

    private ScreenshotUtils() {
    }

    /**
     * Synchronized because every call deletes and rewrites the same screenshot file, so two
     * concurrent captures would overwrite or delete each other's output.
     */
    private static synchronized InputStream getScreencapScreenshot() {
        if (Shell.isRootEnabled()) {
            // Removing the old file first means that exists() after screencap proves a fresh
            // capture and not a stale one. If the delete fails, the old file may still be
            // returned.
            if (SCREENSHOT_FILE.exists() && !SCREENSHOT_FILE.delete()) {
                LOG.warn("Can't delete file {}", SCREENSHOT_FILE);
            }
            try {
                // The stream is returned only when the exit code is zero and the file exists.
                // Anything else falls through to null, which sends the caller to the view-based
                // capture.
                if (Shell.process("/system/bin/screencap -p " + FileConstants.SCREENSHOT_FILE) == 0 && SCREENSHOT_FILE.exists()) {
                    return new FileInputStream(SCREENSHOT_FILE);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                LOG.error("Unexpected error with screencap screenshot: " + e);
            } catch (Exception e) {
                LOG.error("Unexpected error with screencap screenshot: " + e);
            }
        }
        return null;
    }

    /**
     * Creates a screenshot.
     *
     * @param compress whether to compress
     */
    public static InputStream getScreenshot(boolean compress) {
        // A root screencap captures the whole screen, including content outside the activity. The
        // view-based paths below only capture the activity layout.
        InputStream screenshotStream = getScreencapScreenshot();
        if (screenshotStream != null) {
            if (compress) {
                //Re-encode the PNG as JPEG
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 65 is below the 75 used by the view paths, so the full-screen PNG
                // shrinks more. If the PNG cannot be decoded, decodeStream returns null and this
                // line throws.
                BitmapFactory.decodeStream(screenshotStream).compress(Bitmap.CompressFormat.JPEG, 65, baos);
                screenshotStream = new ByteArrayInputStream(baos.toByteArray());
            }
            return screenshotStream;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getScreenshotNew();
        } else {
            return getScreenshotOld();
        }
    }

    /**
     * Get screenshot with new API (>= 26).
     *
     * @return screenshot stream
     */
    public static InputStream getScreenshotNew() {
        View v1 = ContextHolder.ACTIVITY.getLayout();
        // The bitmap is sized to the layout view and not to the window. The copy rectangle below
        // is offset by the view's position in the window to match it.
        Bitmap bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);

        int[] locations = new int[2];
        v1.getLocationInWindow(locations);
        final BooleanHolder copyResultObject = new BooleanHolder();

        Rect sourceRect = new Rect(locations[0], locations[1], locations[0] + v1.getWidth(),
                locations[1] + v1.getHeight());
        // Make the request to copy.
        Window window = ContextHolder.ACTIVITY.getWindow();
        // The listener is called on the main looper. So this method must not run on the main
        // thread, or the wait below blocks the very thread that has to deliver the result.
        PixelCopy.request(window, sourceRect, bitmap,
                new PixelCopyListener(copyResultObject), new Handler(Looper.getMainLooper()));

        synchronized (copyResultObject) {
            try {
                // Waits at most 10 seconds. On timeout, interrupt or failure the holder is never
                // set true, and an empty stream is returned. A copy that already succeeded (its
                // listener ran before this wait) is not waited for.
                if (copyResultObject.getValue() == null) {
                    copyResultObject.wait(10000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] jpegImageBytes;
        if (Boolean.TRUE.equals(copyResultObject.getValue())) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            // The bitmap is recycled only on success. On failure the wait may have timed out while
            // PixelCopy could still be writing into it.
            bitmap.recycle();
            jpegImageBytes = stream.toByteArray();
        } else {
            jpegImageBytes = new byte[0];
        }
        return new ByteArrayInputStream(jpegImageBytes);
    }

    /**
     * Get screenshot via drawing cache.
     */
    private static InputStream getScreenshotOld() {
        View v1 = ContextHolder.ACTIVITY.getLayout();
        Bitmap bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing must happen on the UI thread, so the drawing is posted there and this thread
        // blocks in get() until it finishes.
        FutureTask<?> future = new FutureTask<>(new ShowHelperCallable(v1, bitmap, 1));
        ContextHolder.ACTIVITY.runOnUiThread(future);
        try {
            future.get();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            bitmap.recycle();
            return new ByteArrayInputStream(stream.toByteArray());
        } catch (InterruptedException e) {
            LOG.error("Can't get screenshot", e);
            Thread.currentThread().interrupt();
            // All failures return an empty stream rather than null. Callers therefore get a
            // zero-length image and not an exception.
            return new ByteArrayInputStream(new byte[0]);
        } catch (ExecutionException e) {
            LOG.error("Can't get screenshot", e);
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    public static void onPixelCopyFinished(BooleanHolder copyResultObject, int copyResult) {
        if (copyResult == PixelCopy.SUCCESS) {
            // Only success sets the value. Any other result leaves it unset, which the waiting
            // thread reads as failure.
            copyResultObject.setValue(true);
        } else {
            LOG.warn("Can't get screenshot: " + copyResult);
        }

        // notifyAll must be called while holding the holder's monitor, the same one the waiter
        // uses in wait().
        synchronized (copyResultObject) {
            copyResultObject.notifyAll();
        }
    }

    public static Void drawViewToBitmap(View v1, Bitmap bitmap) {
        return drawView(v1, bitmap);
    }

    private static Void drawView(View v1, Bitmap bitmap) {
        // This will call the onDraw() method on the same Thread we are,
        // but the expectation is that we posted to the UI Thread before
        // we call this method

        Canvas canvas = new Canvas(bitmap);
        /*
         It is very important to set draw cache to true.
         However if the view is overdrawn by the canvas or somehow the view is
         hidden the drawing cache does not work.
         */
        v1.setDrawingCacheEnabled(true);
        // Lays the view out again at its current size, with its origin at 0,0, so it draws into
        // the bitmap from the top-left corner.
        v1.layout(0, 0, v1.getWidth(), v1.getHeight());
        v1.draw(canvas);
        v1.setDrawingCacheEnabled(false);
        return null;
    }
}
