/*
 * Stand-in for the Realtek HDMI-in status (part of Realtek device firmware): there is no HDMI-in
 * device here, so the status never reports a signal.
 */
package com.tordalia.hardware;

public class HDMIRxStatus {

    /**
     * 1 when a signal is present and ready.
     */
    public int status;
    public int width;
    public int height;

    /**
     * Reads the current signal state from the device: no signal here.
     */
    public void updateHDMIRxInfo() {
        status = 0;
        width = 0;
        height = 0;
    }
}
