// Stand-in for usb-serial-for-android's UsbSerialProber (library not served): a device on which
// no USB serial adapter is ever found.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbManager;

import java.util.Collections;
import java.util.List;

public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /**
     * Finds no adapter: the list is always empty.
     */
    public List<UsbSerialDriver> findAllDrivers(final UsbManager usbManager) {
        // The library probes usbManager's devices; ignored here.
        return Collections.emptyList();
    }
}
