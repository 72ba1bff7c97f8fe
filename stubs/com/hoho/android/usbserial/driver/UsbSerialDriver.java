// Stand-in for usb-serial-for-android's UsbSerialDriver (library not served): only the members the
// project calls. No instance exists, because UsbSerialProber finds no adapter.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
