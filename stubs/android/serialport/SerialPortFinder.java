/*
 * Stand-in for SerialPortFinder of the android-serialport library, which no registry serves.
 * A serial port is a device: this lists the serial device nodes that the machine has under /dev.
 */
package android.serialport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPortFinder {

    /**
     * @return paths of the serial device nodes (ttyS*, ttyUSB*, ttyACM*, ttyAMA*) found under /dev
     */
    public String[] getAllDevicesPath() {
        final List<String> paths = new ArrayList<>();
        final File[] devices = new File("/dev").listFiles((dir, name) -> name.matches("tty(S|USB|ACM|AMA)\\d+"));
        if (devices != null) {
            Arrays.sort(devices);
            for (File device : devices) {
                paths.add(device.getAbsolutePath());
            }
        }
        return paths.toArray(new String[0]);
    }
}
