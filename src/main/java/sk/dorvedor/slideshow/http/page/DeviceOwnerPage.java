/*
 * Template page that shows the app's device owner, device admin and lock task state, and changes
 * it on request. On POST, processPost runs the single action chosen by the first matching
 * parameter key. Any exception from it becomes an error under "_ROOT_" instead of failing the
 * page. The state flags are read after the action, so the rendered page shows the result of the
 * change.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.exception.DeviceOwnerExeception;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.DeviceOwnerUtils;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Admin page for setting the Device Owner mode.
 */
public class DeviceOwnerPage extends AbstractTemplatePage {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceOwnerPage.class);

    public DeviceOwnerPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getTemplateName() {
        return "pages/device_owner";
    }

    @Override
    protected void process() {
        // Only a POST can trigger an action. A GET just reports the state.
        if (method == NanoHTTPD.Method.POST) {
            try {
                processPost();
            } catch (InterruptedException ex) {
                LOG.warn("Can't perform device owner request", ex);
                addError("_ROOT_", ex.toString());
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                LOG.warn("Can't perform device owner request", ex);
                addError("_ROOT_", ex.toString());
            }
        }

        model.put("isDeviceOwner", DeviceOwnerUtils.isDeviceOwnerApp());
        model.put("isDeviceAdmin", DeviceOwnerUtils.isDeviceAdminApp());
        model.put("hasLockTaskPackages", DeviceOwnerUtils.hasLockTaskPackages());
        model.put("isLockTask", DeviceOwnerUtils.isLockTask());
        // "rooted" is also true when the app is a device admin, not only when a root shell is
        // available.
        model.put("rooted", Shell.isRootEnabled() || DeviceOwnerUtils.isDeviceAdminApp());
    }

    private void processPost() throws IOException, InterruptedException, DeviceOwnerExeception {
        // The keys are checked in a fixed order and only the first match acts, e.g. a request
        // carrying both deviceOwnerSet and lockTaskStart only sets the device owner.
        if (params.containsKey("deviceOwnerSet")) {
            DeviceOwnerUtils.setDeviceOwnerApp();
        } else if (params.containsKey("deviceOwnerUnset")) {
            DeviceOwnerUtils.clearDeviceOwnerApp();
        } else if (params.containsKey("deviceAdminUnset")) {
            DeviceOwnerUtils.clearDeviceAdminApp();
        } else if (params.containsKey("lockTaskPackagesSet")) {
            DeviceOwnerUtils.setLockTaskPackages();
        } else if (params.containsKey("lockTaskStart")) {
            DeviceOwnerUtils.startLockTask();
        } else if (params.containsKey("lockTaskStop")) {
            DeviceOwnerUtils.stopLockTask();
        } else {
            // With no known key, nothing happens and no success message is set.
            return;
        }
        // Reached only when the chosen action returned without throwing.
        resultMessage = Localization.getString("action_success");
    }

}
