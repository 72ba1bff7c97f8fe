package sk.dorvedor.slideshow.gui.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import sk.dorvedor.slideshow.enums.ScaleType;

/**
 * Single image view, used when the panel has no transition: a new image replaces the old one at
 * once.
 */
public class SingleImageViewWrapper extends ImageViewWrapper {

    private final ImageView imageView;

    public SingleImageViewWrapper(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void showWithTransition(Bitmap bitmap) {
        // Ends the previous item's animation, which may have left the view moved away.
        imageView.clearAnimation();
        itemAnimation = null;
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        imageView.clearAnimation();
        imageView.setVisibility(View.GONE);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        imageView.setScaleType(toImageScaleType(scaleType));
    }

    @Override
    protected ImageView getCurrentView() {
        return imageView;
    }
}
