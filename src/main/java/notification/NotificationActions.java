/*
 * Each method forwards its arguments unchanged to one Android framework call on a notification
 * builder or a Context.
 */
package notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.concurrent.Executor;

public final class NotificationActions {

    public static void applyContextual(Notification.Action.Builder builder, boolean isContextual) {
        builder.setContextual(isContextual);
    }

    public static void applyBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata metadata) {
        builder.setBubbleMetadata(metadata);
    }

    public static void applyAllowSystemContextualActions(Notification.Builder builder, boolean allow) {
        builder.setAllowSystemGeneratedContextualActions(allow);
    }

    public static boolean bindService(
        Context context,
        Intent intent,
        ServiceConnection connection,
        int flags,
        Executor executor
    ) {
        // The framework overload takes flags and executor before the connection, so the arguments
        // are reordered here. It returns true when the bind request was accepted, not when the
        // service is connected.
        return context.bindService(intent, flags, executor, connection);
    }
}
