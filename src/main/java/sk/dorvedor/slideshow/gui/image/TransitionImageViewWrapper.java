package sk.dorvedor.slideshow.gui.image;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.enums.TransitionType;

/**
 * Wrapper of two ImageViews. It manages transitions and display of images.
 * Method showWithTransition() shows the next bitmap in the primary view and fades the old bitmap
 * away in the secondary view (which lies above it), according to the panel's transition type and
 * duration; CROSSFADE_TRUE also fades the new bitmap in.
 */
public class TransitionImageViewWrapper extends ImageViewWrapper {

	private final ImageView primaryImageView;
	private final ImageView secondaryImageView;

	private final AnimationListener animationListener = new AnimationListener();

	private Bitmap currentBitmap;

	private TransitionType transitionType = TransitionType.NONE;
	private int animationDuration;

	/**
	 * Wrapper constructor
	 */
	public TransitionImageViewWrapper(ImageView primaryImageView, ImageView secondaryImageView) {
		this.primaryImageView = primaryImageView;
		this.secondaryImageView = secondaryImageView;
		primaryImageView.setDrawingCacheEnabled(true);
		secondaryImageView.setDrawingCacheEnabled(true);
	}
	
	/**
	 * Create the animation of the old bitmap according to the transition type
	 * 
	 * @return animation, or null if there is none
	 */
	private Animation createAnimation() {
		// A duration of 0 (the default until setTransition is called) or NONE means no transition,
		// so showWithTransition swaps the bitmap directly.
		if (animationDuration == 0 || transitionType == TransitionType.NONE) {
			return null;
		}
		// fade out
		Animation animation = new AlphaAnimation(1, 0);
		animation.setDuration(animationDuration);
		animation.setAnimationListener(animationListener);
		return animation;
	}
	
	/**
	 * Show the bitmap with the configured transition.
	 * 
	 * @param nextBitmap
	 */
	@Override
	public void showWithTransition(Bitmap nextBitmap) {
		Animation animation = createAnimation();
		// An old image that the item's animation already moved away is not brought back for the
		// transition.
		boolean oldImageShown = !isImageAnimatedAway();
		primaryImageView.clearAnimation();
		itemAnimation = null;

		// Animation needs an old bitmap already on screen; the first image, a hidden wrapper or a
		// null animation all take the direct path.
		if (primaryImageView.getVisibility() == View.VISIBLE && currentBitmap != null && animation != null && oldImageShown) {
			// Old bitmap is animated away on the secondary view
			displayBitmap(currentBitmap, secondaryImageView);
			secondaryImageView.setVisibility(View.VISIBLE);
			displayBitmap(nextBitmap, primaryImageView);
			secondaryImageView.startAnimation(animation);
			if (transitionType == TransitionType.CROSSFADE_TRUE) {
				// The new bitmap fades in while the old one fades out. A property animation is used,
				// so the item's own animation can still run on the same view.
				primaryImageView.setAlpha(0f);
				primaryImageView.animate().alpha(1f).setDuration(animationDuration);
			}
		} else {
			primaryImageView.animate().cancel();
			primaryImageView.setAlpha(1f);
			displayBitmap(nextBitmap, primaryImageView);
			primaryImageView.setVisibility(View.VISIBLE);
			secondaryImageView.setVisibility(View.GONE);
		}
		currentBitmap = nextBitmap;
	}

	/**
	 * Method to replace the bitmap shown in imageView.
	 * 
	 * @param bitmap
	 * @param imageView
	 */
	private void displayBitmap(Bitmap bitmap, ImageView imageView) {
		// Clearing to a transparent resource and then null drops the previous drawable before the
		// new bitmap is set.
		imageView.setImageResource(android.R.color.transparent);
		imageView.setImageDrawable(null);
		imageView.invalidate();
		imageView.setImageBitmap(bitmap);
	}
	
	/**
	 * Method to make wrapper invisible.
	 */
	@Override
	public void hide() {
		primaryImageView.clearAnimation();
		primaryImageView.setVisibility(View.GONE);
		secondaryImageView.setVisibility(View.GONE);
	}

	/**
	 * Method to change transition.
	 * 
	 * @param transitionType
	 * @param animationDuration
	 */
	public void setTransition(TransitionType transitionType, int animationDuration) {
		this.transitionType = transitionType;
		this.animationDuration = animationDuration;
	}

	/**
	 * Method to set scaleType of wrapper.
	 * 
	 * @param scaleType
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		// Relies on each ScaleType constant having the same name as an ImageView.ScaleType
		// constant; valueOf throws IllegalArgumentException for any name without a match.
		android.widget.ImageView.ScaleType imageType = toImageScaleType(scaleType);
		primaryImageView.setScaleType(imageType);
		secondaryImageView.setScaleType(imageType);
	}
	
	@Override
	protected ImageView getCurrentView() {
		return primaryImageView;
	}

	/**
	 * Class to listen for end of animations against imageView.
	 * 
	 */
	private class AnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The old bitmap has faded out, so the secondary view is hidden.
			secondaryImageView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}

}
