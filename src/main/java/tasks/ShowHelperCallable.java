package tasks;

import android.graphics.Bitmap;
import android.view.View;

import java.util.concurrent.Callable;

import sk.dorvedor.slideshow.utils.Function;
import sk.dorvedor.slideshow.utils.ScreenshotUtils;

/**
 * Mode decides how first and second are cast: 0 means a Function and its argument,
 * otherwise a View drawn into a Bitmap.
 */
public final class ShowHelperCallable implements Callable {
    public final Object second;
    public final Object first;
    public final int mode;

    public ShowHelperCallable(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() {
        switch (mode) {
            case 0:
                return ((Function) first).apply(second);
            default:
                // Every mode other than 0 takes this branch, so a wrong pairing fails with
                // ClassCastException.
                return ScreenshotUtils.drawViewToBitmap((View) first, (Bitmap) second);
        }
    }
}
