/*
 * Defines the common contract for input views: show with volume, rotation, mirroring and play id,
 * hide, clearSurface, and an error listener.
 */
package sk.dorvedor.slideshow.gui.input;

import sk.dorvedor.slideshow.utils.Consumer;

public abstract class VideoInputView {
    protected Consumer<Integer> onErrorListener;

    public abstract void show(String input, int lastVolume, int lastRotation, boolean mirror, int playId);

    public void setOnErrorListener(Consumer<Integer> onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public abstract void hide();

    protected abstract void clearSurface();

}
