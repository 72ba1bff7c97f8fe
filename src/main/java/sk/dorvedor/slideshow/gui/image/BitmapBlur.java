package sk.dorvedor.slideshow.gui.image;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Blurs bitmaps (used for the blurred background behind images that don't fill their panel).
 */
public class BitmapBlur {

    /**
     * Three box-blur passes come close to a Gaussian blur.
     */
    private static final int PASSES = 3;

    private BitmapBlur() {
    }

    /**
     * Returns a blurred copy of the bitmap: repeated box blurs, close to a Gaussian blur of the
     * given radius, then colorShift added to each RGB channel (negative darkens, positive
     * lightens). The source is not changed.
     */
    public static Bitmap blur(Bitmap source, int radius, int colorShift) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        // temp takes the horizontal pass and the vertical pass writes back into pixels, so pixels
        // holds the result after each pair.
        int[] temp = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < PASSES; pass++) {
            boxBlur(pixels, temp, width, height, radius, true);
            boxBlur(temp, pixels, width, height, radius, false);
        }
        if (colorShift != 0) {
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                // Alpha is kept and each channel is clamped, e.g. red 250 with shift 20 gives 255,
                // and red 10 with shift -20 gives 0.
                pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) + colorShift),
                        clamp(Color.green(p) + colorShift), clamp(Color.blue(p) + colorShift));
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with radius neighbours on each side along rows (horizontal) or columns;
     * pixels beyond the edge repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        // E.g. radius 1 gives a 3-pixel window.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            // Initial sum for the first pixel: indices below 0 clamp to the edge, so with radius 2
            // pixel 0 counts three times, then pixels 1 and 2.
            for (int k = -radius; k <= radius; k++) {
                int p = in[start + Math.min(Math.max(k, 0), length - 1) * step];
                // >>> keeps alpha unsigned; the color channels are masked to 0..255.
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates each average.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window: the pixel leaving on the left is removed and the one entering
                // on the right added, both clamped to the line's ends.
                int removed = in[start + Math.max(i - radius, 0) * step];
                int added = in[start + Math.min(i + radius + 1, length - 1) * step];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xFF) - ((removed >> 16) & 0xFF);
                g += ((added >> 8) & 0xFF) - ((removed >> 8) & 0xFF);
                b += (added & 0xFF) - (removed & 0xFF);
            }
        }
    }

    private static int clamp(int value) {
        return Math.min(255, Math.max(0, value));
    }
}
