package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats network details of the device for display and for provisioning addresses.
 */
public class NetworkFormatterUtils {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkFormatterUtils.class);

    private NetworkFormatterUtils() {
    }

    /**
     * Returns the hardware address of the Ethernet interface, else of the Wi-Fi interface, else of
     * another interface that has one.
     *
     * @return address like "AA:BB:CC:DD:EE:FF", or "" when Android does not reveal any
     */
    public static String getMacAddress() {
        // Ethernet is preferred over Wi-Fi. Each is tried through NetworkInterface and then sysfs
        // before moving on.
        for (String name : new String[]{"eth0", "wlan0"}) {
            String address = formatMac(getHardwareAddress(name));
            if (address.isEmpty()) {
                // Newer Android hides the address from NetworkInterface; sysfs may still have it.
                address = readSysAddress(name);
            }
            if (!address.isEmpty()) {
                return address;
            }
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Interfaces with no hardware address, or an all-zero one, are skipped.
            while (interfaces != null && interfaces.hasMoreElements()) {
                String address = formatMac(interfaces.nextElement().getHardwareAddress());
                if (!address.isEmpty()) {
                    return address;
                }
            }
        } catch (SocketException ex) {
            // Only the message is logged, and the empty result below covers the failure.
            LOG.debug("Can't list network interfaces: {}", ex.toString());
        }
        return "";
    }

    private static byte[] getHardwareAddress(final String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            return networkInterface == null ? null : networkInterface.getHardwareAddress();
        } catch (SocketException ex) {
            return null;
        }
    }

    private static String readSysAddress(final String name) {
        try {
            String address = FileUtils.readFileToString(new File("/sys/class/net/" + name + "/address"),
                    StandardCharsets.US_ASCII).trim().toUpperCase(Locale.US);
            // Accepts only six upper-case hex pairs. The all-zero address is rejected, as in
            // formatMac.
            return address.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}") && !address.equals("00:00:00:00:00:00") ? address : "";
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * @return upper-case hex bytes joined by ':', or "" for no address or an all-zero one
     */
    private static String formatMac(final byte[] mac) {
        if (mac == null || mac.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean allZero = true;
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // %02X prints a byte unsigned, so -1 gives "FF" and 10 gives "0A".
            sb.append(String.format(Locale.US, "%02X", b));
            allZero &= b == 0;
        }
        // An all-zero address counts as no address, so the search goes on.
        return allZero ? "" : sb.toString();
    }
}
