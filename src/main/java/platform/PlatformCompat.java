/*
 * Static pass-throughs to single Android framework calls for icons, notification builders, device
 * policy and ICU digit symbols; each returns or applies exactly what the wrapped call does.
 */
package platform;

import android.app.Notification;
import android.app.Person;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.icu.text.DecimalFormatSymbols;
import android.net.Uri;

public final class PlatformCompat {

    public static int getIconType(Icon icon) {
        return icon.getType();
    }

    /**
     * The framework throws IllegalStateException unless the icon is a resource icon, so check
     * getIconType first; getIconUri and getIconResPackage likewise depend on the icon's type.
     */
    public static int getIconResId(Icon icon) {
        return icon.getResId();
    }

    public static Uri getIconUri(Icon icon) {
        return icon.getUri();
    }

    public static String getIconResPackage(Icon icon) {
        return icon.getResPackage();
    }

    public static void applySemanticAction(Notification.Action.Builder builder, int semanticAction) {
        builder.setSemanticAction(semanticAction);
    }

    public static void addPerson(Notification.Builder builder, Person person) {
        builder.addPerson(person);
    }

    public static void applyLockTaskFeatures(DevicePolicyManager devicePolicyManager, ComponentName admin) {
        // Passing 0 (LOCK_TASK_FEATURE_NONE) turns off every optional lock task feature for the
        // given admin component.
        devicePolicyManager.setLockTaskFeatures(admin, 0);
    }

    public static String[] getDigitStrings(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }
}
