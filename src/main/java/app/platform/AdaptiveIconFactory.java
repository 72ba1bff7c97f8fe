package app.platform;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

/**
 * <p><code>Icon</code> instance factory <em>for</em> Android Oreo and above.</p>
 */
public final class AdaptiveIconFactory {

	/**
	 * <p>Creates an adaptive icon from <code>src</code> bitmap.</p>
	 *
	 * @param src Source bitmap to process.
	 * @return <code>Icon</code> object with provided bitmap stored.
	 */
	public static Icon createAdaptiveIcon(Bitmap src) {
		// The bitmap is used as the adaptive icon layer, so its content should fill the full
		// adaptive icon canvas, not just the visible mask.
		return Icon.createWithAdaptiveBitmap(src);
	}
}
