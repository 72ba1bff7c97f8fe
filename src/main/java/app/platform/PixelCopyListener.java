package app.platform;

import sk.dorvedor.slideshow.utils.BooleanHolder;
import sk.dorvedor.slideshow.utils.ScreenshotUtils;

/**
 * <p><code>PixelCopy.OnPixelCopyFinishedListener</code> that passes the copy result together
 * with its holder to {@link ScreenshotUtils}.</p>
 */
public final class PixelCopyListener implements android.view.PixelCopy.OnPixelCopyFinishedListener {

	/**
	 * The same holder is passed with every result, so the copy outcome reaches the object the
	 * caller created before requesting the copy.
	 */
	public final BooleanHolder holder;

	public PixelCopyListener(BooleanHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onPixelCopyFinished(int copyResult) {
		ScreenshotUtils.onPixelCopyFinished(holder, copyResult);
	}
}
