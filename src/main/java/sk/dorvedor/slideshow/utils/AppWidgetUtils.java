package sk.dorvedor.slideshow.utils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import sk.dorvedor.slideshow.ContextHolder;

/**
 * Lists the app widgets installed on the device, for choosing one in a widget item.
 */
public class AppWidgetUtils {

    private AppWidgetUtils() {
    }

    /**
     * @return installed widget providers sorted by app label, then widget label
     */
    public static List<AppWidgetInfo> getAppWidgetInfos() {
        PackageManager packageManager = ContextHolder.CONTEXT.getPackageManager();
        List<AppWidgetInfo> result = new ArrayList<>();
        for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(ContextHolder.CONTEXT).getInstalledProviders()) {
            String packageName = info.provider.getPackageName();
            String appLabel;
            try {
                // Look up the app's label for display.
                appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
            } catch (PackageManager.NameNotFoundException ex) {
                // If the package manager can't find the app, the package name stands in as its
                // label.
                appLabel = packageName;
            }
            String label = info.loadLabel(packageManager);
            result.add(new AppWidgetInfo(appLabel, label,
                    packageName + "/" + info.provider.getClassName() + "/" + label, info.configure != null));
        }
        // Case-insensitive, by app label and then widget label, so the widgets of one app stay
        // together.
        Collections.sort(result, (a, b) -> {
            int byApp = a.getAppLabel().compareToIgnoreCase(b.getAppLabel());
            return byApp != 0 ? byApp : a.getLabel().compareToIgnoreCase(b.getLabel());
        });
        return result;
    }

    /**
     * One widget provider.
     */
    @Getter
    @AllArgsConstructor
    public static class AppWidgetInfo {
        private final String appLabel;
        private final String label;
        /**
         * "package/class/label": the provider's component name, then the label shown in lists.
         */
        private final String provider;
        /**
         * True if the widget has a configuration activity to run after it is added.
         */
        private final boolean configure;
    }
}
