package app.platform;

import android.app.Notification;
import android.view.View;

public final class NotificationApi {

	/**
	 * Removes the receive-content listener of <code>view</code> for the given MIME types.
	 */
	public static void applyOnReceiveContentListener(View view, String[] mimeTypes) {
		// A null listener clears any listener registered for these MIME types on the view.
		view.setOnReceiveContentListener(mimeTypes, null);
	}

	/**
	 * Sets how the foreground service started for this notification is shown.
	 *
	 * @see Notification#FOREGROUND_SERVICE_DEFERRED
	 * @see Notification#FOREGROUND_SERVICE_IMMEDIATE
	 */
	public static void applyForegroundServiceBehavior(Notification.Builder notificationBuilder, int behavior) {
		// Expected values are the FOREGROUND_SERVICE_* constants of Notification; the builder
		// stores the value for the built notification.
		notificationBuilder.setForegroundServiceBehavior(behavior);
	}

	/**
	 * When true, the action is marked as needing the user to authenticate before it runs.
	 */
	public static void applyAuthenticationRequired(Notification.Action.Builder actionBuilder, boolean isAuthenticationRequired) {
		actionBuilder.setAuthenticationRequired(isAuthenticationRequired);
	}
}
