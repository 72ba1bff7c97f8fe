/*
 * Watches touches on a view. Every touch marks user activity and notifies the screen saver. Each
 * press-down is turned into percent coordinates and fed to a corner-tap state machine. Tapping
 * bottom-right, top-left twice, bottom-left, then top-right twice, with at most 3 seconds between
 * taps, asks for the password if needed and toggles the left drawer. A long click toggles the
 * drawer directly when touch gestures are enabled.
 */
package sk.dorvedor.slideshow.utils;

import android.view.MotionEvent;
import android.view.View;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.UserActivityHolder;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Utility for handling clicks and touches.
 *
 */
public class TouchListener implements View.OnLongClickListener, View.OnTouchListener {

	/**
	 * Count of pattern steps matched so far (0-5), reset on a wrong tap, on a timeout or after
	 * completion.
	 */
	private int patternTouchState = 0;
	private long patternTouchStarted = 0;

	public void checkTouchPattern(int x, int y) {
		// Also true at state 0, where patternTouchStarted is 0, so the reset there changes
		// nothing.
		if (patternTouchStarted < System.nanoTime() - (3 * 1000L * 1000L * 1000L)) {
			// More than 3 seconds elapsed, reset again
			patternTouchState = 0;
			patternTouchStarted = 0;
		}
		// Check pattern in coordinates in percent from left top
		switch (patternTouchState) {
			case 0:
				if (x > 80 && y > 80) {
					patternTouchState++;
					patternTouchStarted = System.nanoTime();
					return;
				}
				break;
			case 1:
			case 2:
				if (x < 20 && y < 20) {
					patternTouchState++;
					patternTouchStarted = System.nanoTime();
					return;
				}
				break;
			case 3:
				if (x < 20 && y > 80) {
					patternTouchState++;
					patternTouchStarted = System.nanoTime();
					return;
				}
				break;
			case 4:
				if (x > 80 && y < 20) {
					patternTouchState++;
					patternTouchStarted = System.nanoTime();
					return;
				}
				break;
			case 5:
				if (x > 80 && y < 20) {
					ContextHolder.ACTIVITY.checkPasswordIfNecessary(() ->
							ContextHolder.ACTIVITY.toggleLeftDrawer()
					);
				}
				break;
			default:
				return;
		}
		// Reached on any tap that does not match the expected corner and after the final tap, so
		// the pattern must then start again from bottom-right.
		patternTouchState = 0;
		patternTouchStarted = 0;
	}

	@Override
	public boolean onLongClick(View v) {
		if (UserSettings.ENABLE_TOUCH_GESTURES.getBoolean()) {
			ContextHolder.ACTIVITY.toggleLeftDrawer();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		UserActivityHolder.markLastActivity();
		ScreenSaverService.onActivity();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The coordinate is cast to int before scaling, so x = 960 on a width of 1920 gives
			// 50.
			checkTouchPattern(100 * (int) event.getX() / v.getWidth(), 100 * (int) event.getY() / v.getHeight());
		}
		// Returning false leaves the event unconsumed, so the view still handles it, including the
		// long click detection.
		return false;
	}
}
