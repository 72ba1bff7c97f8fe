package sk.dorvedor.slideshow.serial;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;

/**
 * Serial port on a USB serial adapter (usb-serial-for-android). The port name is the USB device
 * name (e.g. /dev/bus/usb/001/002); an empty name takes the first adapter found. Reading runs on
 * its own daemon thread and hands every chunk to the read listener.
 */
public class SerialServiceImpl implements SerialService, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(SerialServiceImpl.class);
    /**
     * Longest a read waits, so the read loop notices a stop or an interrupt within about 200 ms.
     */
    private static final int READ_TIMEOUT_MS = 200;
    private static final int WRITE_TIMEOUT_MS = 1000;

    private final SerialReadListener listener;
    private final String portName;
    private final int baudRate;
    private final int dataBits;
    private final int stopBits;
    private final int parity;
    /**
     * Own lock, so that callers synchronizing on this service for their write/read pairs do not
     * block start and stop.
     */
    private final Object lock = new Object();
    private volatile UsbSerialPort port;
    private volatile String state = "Not started";
    private Thread readThread;

    public SerialServiceImpl(final SerialReadListener listener, final String portName, final int baudRate,
            final int dataBits, final int stopBits, final int parity) {
        this.listener = listener;
        this.portName = portName;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    @Override
    public void start() {
        synchronized (lock) {
            // Monitors are reentrant, so calling stop under the same lock does not block; an open
            // port is closed before reopening.
            stop();
            final UsbManager usbManager = (UsbManager) ContextHolder.CONTEXT.getSystemService(Context.USB_SERVICE);
            UsbSerialDriver driver = null;
            for (UsbSerialDriver found : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
                // A null or empty name takes the first adapter found; otherwise the USB device
                // name must match exactly.
                if (portName == null || portName.isEmpty() || portName.equals(found.getDevice().getDeviceName())) {
                    driver = found;
                    break;
                }
            }
            if (driver == null) {
                state = "No USB serial port found" + (portName == null || portName.isEmpty() ? "" : " for " + portName);
                LOG.info(state);
                return;
            }
            final UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
            // A null connection is reported as missing permission.
            if (connection == null) {
                state = "No permission for USB device " + driver.getDevice().getDeviceName();
                LOG.warn(state);
                return;
            }
            // Only the first port of a multi-port adapter is used.
            final UsbSerialPort newPort = driver.getPorts().get(0);
            try {
                newPort.open(connection);
                newPort.setParameters(baudRate, dataBits, stopBits, parity);
            } catch (IOException e) {
                state = "Can't open " + driver.getDevice().getDeviceName() + ": " + e.getMessage();
                LOG.warn(state);
                // open may have succeeded before setParameters failed, so the port is closed
                // either way.
                close(newPort);
                return;
            }
            // Set before the read thread starts, because run() takes the port to read from this
            // field.
            port = newPort;
            state = "Connected to " + driver.getDevice().getDeviceName() + " at " + baudRate + " baud";
            LOG.info(state);
            readThread = new Thread(this, "SerialRead");
            readThread.setDaemon(true);
            readThread.start();
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            final UsbSerialPort oldPort = port;
            // Cleared first, so a read thread failing on the closed port sees that it is no longer
            // current and leaves the state set here.
            port = null;
            if (readThread != null) {
                readThread.interrupt();
                readThread = null;
            }
            if (oldPort != null) {
                // Closing also ends a read that is waiting on the port.
                close(oldPort);
                // Set only when a port was open, so a failure message from start is kept.
                state = "Stopped";
            }
        }
    }

    @Override
    public boolean writeMessage(final byte[] data) {
        // Read once, because stop may clear the field at any time.
        final UsbSerialPort current = port;
        if (current == null) {
            return false;
        }
        try {
            current.write(data, WRITE_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            LOG.warn("Can't write to serial port: {}", e.toString());
            return false;
        }
    }

    @Override
    public boolean isActive() {
        return port != null;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void run() {
        final UsbSerialPort current = port;
        final byte[] buffer = new byte[4096];
        try {
            // Ends when stop or a new start replaced the port, or on interrupt.
            while (current != null && current == port && !Thread.currentThread().isInterrupted()) {
                final int length = current.read(buffer, READ_TIMEOUT_MS);
                if (length > 0) {
                    // Copied because the buffer is reused for the next read.
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            // A port closed by stop() is no longer the current one; anything else is a lost link.
            if (current == port) {
                port = null;
                close(current);
                state = "Connection lost: " + e.getMessage();
                LOG.warn(state);
            }
        }
    }

    private static void close(final UsbSerialPort serialPort) {
        try {
            serialPort.close();
        } catch (IOException e) {
            LOG.debug("Can't close serial port: {}", e.toString());
        }
    }
}
