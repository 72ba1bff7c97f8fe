package sk.dorvedor.slideshow.gui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.Random;

import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.ScaleType;

/**
 * Wrapper of two ImageViews. It manages animations and display of images.
 * Method showAnimated() shows the next bitmap in the primary view and animates the old bitmap
 * away in the secondary view, according to the configured animation type and duration.
 */
public class ImageViewWrapper {

	private static final Random random = new Random(System.nanoTime());

	private final ImageView primaryImageView;
	private final ImageView secondaryImageView;

	private final AnimationListener animationListener = new AnimationListener();

	private Bitmap currentBitmap;

	private AnimationType animationType;
	private int animationDuration;

	/**
	 * Wrapper constructor
	 */
	public ImageViewWrapper(ImageView primaryImageView, ImageView secondaryImageView) {
		this.primaryImageView = primaryImageView;
		this.secondaryImageView = secondaryImageView;
		primaryImageView.setDrawingCacheEnabled(true);
		secondaryImageView.setDrawingCacheEnabled(true);

		// The result is discarded and animationDuration is still 0 here, so this call produces no
		// animation.
		createAnimation();
	}
	
	/**
	 * Create the animation according to the animation type
	 * 
	 * @return animation, or null if there is none
	 */
	private Animation createAnimation() {
		Animation animationSet = null;

		// A duration of 0 (the default until setAnimation is called) means no animation at all, so
		// showAnimated swaps the bitmap directly.
		if (animationDuration != 0) {
			AnimationType type = animationType;

			if (type == AnimationType.RANDOM) {
				// Choose random animation from AnimationType.WITHOUT_RANDOM_NONE
				type = AnimationType.WITHOUT_RANDOM_NONE[random.nextInt(AnimationType.WITHOUT_RANDOM_NONE.length)];
			}
			// Cases match on ordinal, so reordering AnimationType constants silently changes which
			// effect each type produces; ordinal 0 and anything past 9 fall to default and yield
			// no animation.
			switch (type.ordinal()) {
			case 1:
				// fade out
				animationSet = new AlphaAnimation(1, 0);
				break;
			case 2:
				// slide to the right
				animationSet = new TranslateAnimation(0, primaryImageView.getWidth(), 0, 0);
				break;
			case 3:
				// slide to the left
				animationSet = new TranslateAnimation(0, -primaryImageView.getWidth(), 0, 0);
				break;
			case 4:
				// slide up
				animationSet = new TranslateAnimation(0, 0, 0, -primaryImageView.getHeight());
				break;
			case 5:
				// slide down
				animationSet = new TranslateAnimation(0, 0, 0, primaryImageView.getHeight());
				break;
			case 6:
				// shrink to the center
				animationSet = new ScaleAnimation(1, 0, 1, 0, primaryImageView.getWidth() / 2.0F, primaryImageView.getHeight() / 2.0F);
				break;
			case 7: {
				// shrink and rotate around the center
				AnimationSet set = new AnimationSet(true);
				set.addAnimation(new ScaleAnimation(1, 0, 1, 0, primaryImageView.getWidth() / 2.0F, primaryImageView.getHeight() / 2.0F));
				set.addAnimation(new RotateAnimation(0, 360, primaryImageView.getWidth() / 2.0F, primaryImageView.getHeight() / 2.0F));
				animationSet = set;
				break;
			}
			case 8: {
				// grow and fade out
				AnimationSet set = new AnimationSet(true);
				set.addAnimation(new ScaleAnimation(1, 2, 1, 2, primaryImageView.getWidth() / 2.0F, primaryImageView.getHeight() / 2.0F));
				set.addAnimation(new AlphaAnimation(1, 0));
				animationSet = set;
				break;
			}
			case 9:
				animationSet = new HideAnimation();
				break;
			default:
				return null;
			}
			animationSet.setDuration(animationDuration);
			animationSet.setAnimationListener(animationListener);
		}
		return animationSet;
	}
	
	/**
	 * Show the bitmap with the configured animation.
	 * 
	 * @param nextBitmap
	 */
	public void showAnimated(Bitmap nextBitmap) {
		// A fresh animation is built on every call so that RANDOM picks a new effect each time and
		// sizes follow the current view dimensions.
		Animation animation = createAnimation();

		// Animation needs an old bitmap already on screen; the first image, a hidden wrapper or a
		// null animation all take the direct path.
		if (primaryImageView.getVisibility() == View.VISIBLE && currentBitmap != null && animation != null) {
			View animatedView;
			if (animation instanceof HideAnimation) {
				// Hide animation runs on the primary view with the new bitmap
				displayBitmap(nextBitmap, primaryImageView);
				animatedView = primaryImageView;
			} else {
				// Old bitmap is animated away on the secondary view
				displayBitmap(currentBitmap, secondaryImageView);
				secondaryImageView.setVisibility(View.VISIBLE);
				displayBitmap(nextBitmap, primaryImageView);
				animatedView = secondaryImageView;
			}
			animatedView.startAnimation(animation);
		} else {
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
	public void hide() {
		primaryImageView.setVisibility(View.GONE);
		secondaryImageView.setVisibility(View.GONE);
	}

	/**
	 * Method to change animation.
	 * 
	 * @param animationType
	 * @param animationDuration
	 */
	public void setAnimation(AnimationType animationType, int animationDuration) {
		this.animationType = animationType;
		this.animationDuration = animationDuration;
	}

	/**
	 * Method to set scaleType of wrapper.
	 * 
	 * @param scaleType
	 */
	public void setScaleType(ScaleType scaleType) {
		// Relies on each ScaleType constant having the same name as an ImageView.ScaleType
		// constant; valueOf throws IllegalArgumentException for any name without a match.
		android.widget.ImageView.ScaleType imageType = android.widget.ImageView.ScaleType.valueOf(scaleType.name());
		primaryImageView.setScaleType(imageType);
		secondaryImageView.setScaleType(imageType);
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
			// Every animation shares this listener, so the secondary view is hidden at the end
			// even for HideAnimation, which ran on the primary view.
			secondaryImageView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}

}
