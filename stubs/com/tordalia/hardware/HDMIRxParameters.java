/*
 * Stand-in for the Realtek HDMI-in preview parameters (part of Realtek device firmware): there is
 * no HDMI-in device here, so nothing is supported; chosen values are only kept.
 */
package com.tordalia.hardware;

import java.util.Collections;
import java.util.List;

public class HDMIRxParameters {

    private RtkHDMIRxManager.Size previewSize;
    private int previewFrameRate;

    public List<RtkHDMIRxManager.Size> getSupportedPreviewSizes() {
        return Collections.emptyList();
    }

    public List<Integer> getSupportedPreviewFrameRates() {
        return Collections.emptyList();
    }

    public void setPreviewSize(int width, int height) {
        previewSize = new RtkHDMIRxManager.Size(width, height);
    }

    public void setPreviewFrameRate(int frameRate) {
        previewFrameRate = frameRate;
    }
}
