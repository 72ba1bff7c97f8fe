/*
 * Stand-in for the Realtek HDMI-in API (part of Realtek device firmware, not served by any
 * registry): a device that cannot exist here. Creating a manager fails with UnsatisfiedLinkError,
 * as the real class does on a device without the Realtek library, so callers report "no HDMI
 * input"; an instance would report no signal.
 */
package com.tordalia.hardware;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public class RtkHDMIRxManager {

    /**
     * Receives HDMI-in events (event type and its value, e.g. hot-plug and 0/1).
     */
    public interface HDMIRxListener {
        void onEvent(int eventType, int value);
    }

    /**
     * A preview size in pixels.
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public RtkHDMIRxManager() {
        throw new UnsatisfiedLinkError("Realtek HDMI-in is not available on this device");
    }

    public void prepare() {
    }

    public void release() {
    }

    public void setListener(HDMIRxListener listener) {
    }

    public boolean isHDMIRxPlugged() {
        return false;
    }

    public HDMIRxStatus getHDMIRxStatus() {
        HDMIRxStatus status = new HDMIRxStatus();
        status.updateHDMIRxInfo();
        return status;
    }

    /**
     * @return 0 on success; here always a failure
     */
    public int open(String packageName) {
        return -1;
    }

    public HDMIRxParameters getParameters() {
        return new HDMIRxParameters();
    }

    public void setParameters(HDMIRxParameters parameters) {
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
    }

    public void setPreviewDisplay3(SurfaceTexture surfaceTexture) {
    }

    public void play() {
    }

    public void setPlayback(boolean video, boolean audio) {
    }
}
