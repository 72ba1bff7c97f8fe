/*
 * Fills the about_hdmi template with the HDMI input status and plug state from the HDMI receiver
 * manager. If the manager's class or native library is missing, it adds a page-level error
 * instead.
 */
package sk.dorvedor.slideshow.http.page;

import android.os.Looper;

import com.tordalia.hardware.RtkHDMIRxManager;

import fi.iki.elonen.NanoHTTPD;

public class AboutHdmiPage extends AbstractTemplatePage {

    @Override
    protected void process() {
        try {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            RtkHDMIRxManager manager = new RtkHDMIRxManager();
            model.put("status", manager.getHDMIRxStatus());
            model.put("plugged", manager.isHDMIRxPlugged());
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) { // NOSONAR
            addError("_ROOT_", "HDMI input by Realtek not found on this device: " + e.getMessage());
        }
    }

    public AboutHdmiPage() {
        super(NanoHTTPD.Method.GET, null, null);
    }

    @Override
    protected String getTemplateName() {
        return "pages/about_hdmi";
    }
}
