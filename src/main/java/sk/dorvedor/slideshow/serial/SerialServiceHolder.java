package sk.dorvedor.slideshow.serial;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.utils.Hex;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Holds the general serial connection (first USB serial adapter, 9600 baud 8N1): data written by
 * the API goes out through it, and data read fires the SERIAL_DATA trigger. When a hardware driver
 * definition exists, the port belongs to the hardware driver and this connection is not opened.
 */
public class SerialServiceHolder {

    private static final Logger LOG = LoggerFactory.getLogger(SerialServiceHolder.class);

    private static SerialService service;

    private SerialServiceHolder() {
    }

    /**
     * (Re)opens the connection.
     */
    public static synchronized void start() {
        // Closes a running connection first, so start also restarts it.
        stop();
        if (new File(FileConstants.HARDWARE_DRIVER_FILE).exists()) {
            LOG.info("Serial port is left to the hardware driver");
            return;
        }
        // No port name means the first adapter; 8 data bits, 1 stop bit, parity 0 (none).
        service = PlatformDependentFactory.getSerialService(SerialServiceHolder::onData, null, 9600, 8, 1, 0);
        service.start();
    }

    public static synchronized void stop() {
        if (service != null) {
            service.stop();
            service = null;
        }
    }

    /**
     * @return true when the data was written to an open port
     */
    public static boolean writeMessage(final byte[] data) {
        // Read once, so a concurrent stop can't clear it between the check and the call.
        final SerialService current = service;
        return current != null && current.writeMessage(data);
    }

    public static String getState() {
        final SerialService current = service;
        return current != null ? current.getState() : "Not started";
    }

    private static void onData(final byte[] data) {
        // Both forms are passed: bytes that are not valid UTF-8 become replacement characters in
        // serialData but stay exact in serialDataHex.
        TriggerProcessor.evaluate(TriggerProcessor.EventCode.SERIAL_DATA, MapConstructor.create(
                "serialData", new String(data, StandardCharsets.UTF_8),
                "serialDataHex", Hex.encodeHexString(data)));
    }
}
