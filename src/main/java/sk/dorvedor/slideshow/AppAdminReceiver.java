/*
 * Device-admin receiver that inherits all DeviceAdminReceiver behaviour unchanged.
 */
package sk.dorvedor.slideshow;

import android.app.admin.DeviceAdminReceiver;

public class AppAdminReceiver extends DeviceAdminReceiver {
}
