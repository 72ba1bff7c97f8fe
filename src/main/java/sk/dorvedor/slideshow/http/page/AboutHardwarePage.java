/*
 * Builds a read-only HTML page that describes the device: hardware and CPU, memory, Android build,
 * network, storage, displays, video inputs, time, uptime, and MQTT and serial state. writePage
 * collects values from system services, /proc files and the app's helper classes. It then appends
 * labelled fragments, separated by <br>, to the caller's StringBuilder in a fixed order. CPU
 * details come from parsing /proc/cpuinfo, with implementer and part codes turned into readable
 * names by two lookup helpers. With showDetails set, the page also adds a serial reconnect link,
 * the hardware driver state and a table of the video decoders that MediaCodecList reports.
 */
package sk.dorvedor.slideshow.http.page;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.serialport.SerialPortFinder;
import android.view.Display;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.network.NetworkInfoResolver;
import sk.dorvedor.slideshow.serial.SerialServiceHolder;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.MountedStorageUtils;
import sk.dorvedor.slideshow.utils.NetworkFormatterUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.StorageInfo;
import sk.dorvedor.slideshow.utils.VideoInputUtils;

public class AboutHardwarePage extends AbstractFormPage {
    /**
     * Maps MIME types reported by MediaCodecInfo to short codec labels, which the decoder table
     * shows after the type. Types missing from the map are shown without a label, and both AV1
     * spellings map to the same one.
     */
    private static final Map<String, String> VIDEO_CODEC_TYPE_MAP = new HashMap<>();
    /**
     * Uses day.month.year with 24-hour time in the JVM default time zone, for the device time
     * line.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Set once in the constructor; it decides whether the diagnostic section at the end of
     * writePage is written.
     */
    private final boolean showDetails;

    static {
        VIDEO_CODEC_TYPE_MAP.put("video/avc", "H.264");
        VIDEO_CODEC_TYPE_MAP.put("video/hevc", "H.265");
        VIDEO_CODEC_TYPE_MAP.put("video/3gpp", "H.263");
        VIDEO_CODEC_TYPE_MAP.put("video/mp4v-es", "MPEG-4");
        VIDEO_CODEC_TYPE_MAP.put("video/mpeg2", "MPEG-2");
        VIDEO_CODEC_TYPE_MAP.put("video/x-vnd.on2.vp8", "VP8");
        VIDEO_CODEC_TYPE_MAP.put("video/x-vnd.on2.vp9", "VP9");
        VIDEO_CODEC_TYPE_MAP.put("video/flv", "Flash Video");
        VIDEO_CODEC_TYPE_MAP.put("video/av1", "AV1");
        VIDEO_CODEC_TYPE_MAP.put("video/av01", "AV1");
    }

    /**
     * Returns the zone's UTC offset at the current instant, so daylight saving is included. Hours
     * and minutes are formatted from absolute values and the sign is added once in front. Example:
     * -12600000 ms gives abs(-3) = 3 hours and abs(-210 % 60) = 30 minutes, so "-03:30".
     */
    public static String formatTimeZoneOffset(TimeZone timeZone) {
        int offsetMs = timeZone.getOffset(System.currentTimeMillis());
        String offset = String.format("%02d:%02d", Math.abs(offsetMs / 3600000), Math.abs((offsetMs / 60000) % 60));
        return (offsetMs >= 0 ? "+" : "-") + offset;
    }

    @Override
    protected String getPageHeader() {
        return new StringBuilder()
                .append(Localization.getString("about_device"))
                .append(" - ")
                .append(UserSettings.DEVICE_NAME.getString())
                .toString();
    }

    @Override
    protected void process() {
        // nothing for GET
    }

    @Override
    protected void writePage(StringBuilder result) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Available and total bytes are block counts times block size, then truncated to whole
        // MiB. Example: 2,000,000 free blocks of 4096 bytes is 8,192,000,000 bytes, which becomes
        // 7812 MB.
        long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        int spaceFree = (int) (bytesAvailable / (1024 * 1024));
        long bytesTotal = stat.getBlockCountLong() * stat.getBlockSizeLong();
        int spaceTotal = (int) (bytesTotal / (1024 * 1024));
        // Integer division rounds the percentage down: 7812 free of 29000 total gives 781200 /
        // 29000 = 26.
        int freePercent = spaceFree * 100 / spaceTotal;
        String freePercentColor = MountedStorageUtils.getFreeStorageColor(freePercent);
        WifiManager wifiManager = (WifiManager) ContextHolder.CONTEXT.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        NetworkInfo ni = NetworkInfoResolver.getInfo();
        Couple<Integer, Integer> resolution = PlatformDependentFactory.getScreenResolution();
        Point videoOutputRes = Util.getCurrentDisplayModeSize(ContextHolder.CONTEXT);
        // Display.getMode exists only from API 23, so on older releases the mode stays null and
        // the physical size and refresh rate are left out further down.
        Display.Mode deviceMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextHolder.CONTEXT.getWindowManager().getDefaultDisplay().getMode() : null;
        boolean rooted = Shell.isRootEnabled();
        // The installer package name is null when no installing package is recorded; the page then
        // shows "manually".
        String packageName = ContextHolder.CONTEXT.getPackageManager().getInstallerPackageName(ContextHolder.CONTEXT.getPackageName());
        result.append("<b>").append(Localization.getString("device")).append(":</b> ").append(Build.MODEL);
        // Build fields are joined with " / " in a fixed order, so a value is identified by its
        // position. The Hardware part adds total RAM from /proc/meminfo and the parsed CPU
        // summary.
        result.append("<br><b>Model:</b> ").append(Build.BRAND).append(" / ").append(Build.MANUFACTURER).append(" / ").append(Build.BOARD).append(" / ").append(Build.BOOTLOADER).append(" / ").append(Build.ID).append(" / ").append(Build.PRODUCT).append(" / ").append(Build.HARDWARE).append(" / ").append(Build.CPU_ABI)
                .append("<br><b>Hardware:</b><span style='font-size:92%'> RAM ").append(getTotalRam()).append(", CPU ").append(getCpuInfo()).append("</span>");
        result.append("<br><b>").append(Localization.getString("ram_usage")).append(":</b> ").append(getRamUsage());
        result.append("<br><b>Android:</b> ").append(Build.VERSION.RELEASE).append(" <span style='font-size:92%'>(").append(Build.DISPLAY).append(", SDK ").append(Build.VERSION.SDK_INT).append(")</span><br><b>Installer:</b> ").append(packageName != null ? packageName : "manually");
        result.append("<br><b>").append(Localization.getString("rooted")).append(":</b> ").append(Localization.getString(rooted ? "yes" : "no"));
        result.append("<br><b>").append(Localization.getString("mac_address")).append(":</b> ").append(NetworkFormatterUtils.getMacAddress());
        result.append("<br><b>").append(Localization.getString("ip_address")).append(":</b> ");
        // Without an IP address, gateway and DNS are skipped and the localized inactive text is
        // shown instead.
        if (ni.getIpAddress() != null) {
            result.append(ni.getIpAddress()).append(" <span style='font-size:92%'>(Gateway: ").append(ni.getGateway()).append("; DNS: ").append(ni.getDns()).append(")</span>");
        } else {
            result.append(Localization.getString("inactive"));
        }
        result.append("<br><b>WiFi:</b> ");
        // SSID and BSSID are HTML-escaped before output. calculateSignalLevel with 101 levels maps
        // RSSI onto 0..100, so the number reads directly as a percent.
        if (wifiManager.isWifiEnabled()) {
            result.append(escapeHTML(wifiInfo.getSSID()));
            result.append(" (BSSID: ").append(escapeHTML(wifiInfo.getBSSID()));
            result.append(", ").append(wifiInfo.getLinkSpeed()).append(" ").append(WifiInfo.LINK_SPEED_UNITS).append(", ").append(WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101)).append("%");
            result.append(", ").append(wifiInfo.getFrequency()).append(" ").append(WifiInfo.FREQUENCY_UNITS).append(")");
        } else {
            result.append(Localization.getString("inactive"));
        }
        result.append("<br><b>").append(Localization.getString("device_id")).append(":</b> ").append(ContextHolder.getDeviceId());
        // The <br><b> opened here belongs to whichever line comes next. When a serial number
        // exists it fills this label and a new one is opened for free space; otherwise the
        // free-space line uses it directly.
        result.append("<br><b>");
        String serialNumber = ContextHolder.getSerialNumber();
        if (serialNumber != null) {
            result.append(Localization.getString("serial_number")).append(":</b> ").append(serialNumber);
            result.append("<br><b>");
        }
        result.append(Localization.getString("free_space_internal")).append(":</b> ").append(spaceFree).append(" MB ").append(Localization.getString("out_of")).append(" ").append(spaceTotal).append(" MB");
        result.append(" (<span style='color:").append(freePercentColor).append("'>").append(freePercent).append("%</span>)");
        result.append("<br><b>").append(Localization.getString("external_storages")).append(":</b> ");
        // The iterator puts separators only between storage descriptions, so an empty list leaves
        // the label with nothing after it.
        for (Iterator<StorageInfo> it = MountedStorageUtils.getStorageList().iterator(); it.hasNext(); ) {
            result.append(it.next().getDesc());
            if (it.hasNext()) {
                result.append(", ");
            }
        }
        // The UI resolution comes from the platform factory and can differ from the output mode on
        // the next line. Density is the display metrics scale factor of the activity.
        result.append("<br><b>").append(Localization.getString("screen_resolution_ui")).append(":</b> ").append(resolution.getFirst()).append(" x ").append(resolution.getSecond()).append(" px (density: ").append(ContextHolder.ACTIVITY.getResources().getDisplayMetrics().density).append(")");
        // The output size is the current display mode as Media3 reports it. On API 23 and later,
        // the physical mode size and refresh rate follow, with the rate printed to at most two
        // decimals, e.g. "59.94".
        result.append("<br><b>").append(Localization.getString("screen_resolution_output")).append(":</b> ").append(videoOutputRes.x).append(" x ").append(videoOutputRes.y).append(" px");
        result.append(deviceMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new StringBuilder().append(" / ").append(deviceMode.getPhysicalWidth()).append(" x ").append(deviceMode.getPhysicalHeight()).append(" px at ").append(new DecimalFormat("0.##").format(deviceMode.getRefreshRate())).append(" FPS").toString() : "");
        result.append("<br><b>").append(Localization.getString("video_input_device")).append(":</b> ");
        appendVideoInputs(result);

        TimeZone timeZone = TimeZone.getDefault();
        UsbManager usbManager = (UsbManager) ContextHolder.CONTEXT.getSystemService(Context.USB_SERVICE);
        List<String> usbSerialPorts = new ArrayList<>();
        // Each USB device that the prober matches to a serial driver is described by product,
        // manufacturer and vendor/product IDs. %04d prints the IDs as zero-padded decimal, so 42
        // becomes "0042"; Locale.US keeps the digits ASCII.
        for (final UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
            final UsbDevice device = driver.getDevice();
            String usbDeviceDesc = String.format(Locale.US, "USB (%s by %s - %04d/%04d)",
                    device.getProductName(), device.getManufacturerName(), device.getVendorId(), device.getProductId());
            usbSerialPorts.add(usbDeviceDesc);
        }

        result.append("<br><b>").append(Localization.getString("device_time")).append(":</b> ").append(dateFormat.format(new Date()));
        // The zone is shown by its display name in the UI language, its ID and the current offset,
        // e.g. "UTC+01:00".
        result.append(" <span style='font-size:92%'>(").append(timeZone.getDisplayName(Localization.getLanguage().getLocale())).append(", ").append(timeZone.getID()).append(", UTC").append(formatTimeZoneOffset(timeZone)).append(")</span>");
        result.append("<br><b>").append(Localization.getString("since_last_start")).append(":</b> ").append(getUptime());
        result.append("<br><b>").append(Localization.getString("mqtt_state")).append(":</b> ").append(MqttService.getState());
        // Native device paths from SerialPortFinder come first, followed by the USB serial
        // descriptions collected above.
        result.append("<br><b>").append(Localization.getString("serial_ports_available")).append(":</b> ").append(StringUtils.join(new SerialPortFinder().getAllDevicesPath(), ", ")).append(", ").append(StringUtils.join(usbSerialPorts, ", "));
        result.append("<br><b>").append(Localization.getString("serial_state")).append(":</b> ").append(SerialServiceHolder.getState());
        // The detailed view adds a link to reload the serial/MQTT connection, the hardware driver
        // state when one is reported, and the decoder table.
        if (showDetails) {
            result.append("&nbsp;<a href='/serialMqtt/reload' class='button small'>").append(Localization.getString("restart_connection")).append("</a>");
            String hwServiceState = HardwareDriverService.getState();
            if (hwServiceState != null) {
                result.append("<br><b>Hardware driver:</b> ").append(hwServiceState);
            }
            printMediaCodecInfo(result);
        }
    }

    /**
     * showDetails picks the basic or the detailed variant of the page; only GET is registered.
     */
    public AboutHardwarePage(boolean showDetails) {
        super(NanoHTTPD.Method.GET, null, null);
        this.showDetails = showDetails;
    }

    /**
     * Appends the label (second element) of each video input, comma-separated with no leading
     * separator. Nothing is appended when the list is empty.
     */
    private void appendVideoInputs(StringBuilder builder) {
        boolean first = true;
        for (Couple<String, String> input : VideoInputUtils.getInputList(true)) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(input.getSecond());
        }
    }

    /**
     * Reads /proc/cpuinfo line by line and matches keys by prefix on the trimmed line. Each
     * "processor" line counts one core. For the other keys, the text after the first colon is
     * kept, so on multi-core files the last occurrence wins. Keys that never appear stay empty
     * strings, and an IOException yields "unknown".
     */
    private static String getCpuInfo() {
        String cpuImplementer = "", cpuPart = "", model = "", cpuArchitecture = "",
                cpuVariant = "", cpuRevision = "", hardware = "";
        int processors = 0;
        try (RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r")) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("processor")) {
                    processors++;
                } else if (line.startsWith("CPU implementer")) {
                    cpuImplementer = line.substring(line.indexOf(':') + 1);
                } else if (line.startsWith("CPU architecture")) {
                    cpuArchitecture = line.substring(line.indexOf(':') + 1);
                } else if (line.startsWith("CPU variant")) {
                    cpuVariant = line.substring(line.indexOf(':') + 1);
                } else if (line.startsWith("model name")) {
                    model = line.substring(line.indexOf(':') + 1);
                } else if (line.startsWith("CPU part")) {
                    cpuPart = line.substring(line.indexOf(':') + 1);
                } else if (line.startsWith("CPU revision")) {
                    cpuRevision = line.substring(line.indexOf(':') + 1);
                } else if (line.startsWith("hardware")) {
                    hardware = line.substring(line.indexOf(':') + 1);
                }
            }
            // Codes are translated only after the whole file has been read, using the last value
            // seen for each key.
            cpuImplementer = translateCpuImplementer(cpuImplementer);
            cpuPart = translateCpuPart(cpuPart);
            // Values keep the leading space left after the colon, so the joined summary can
            // contain double spaces.
            return model + " " + processors + " core(s) " + cpuImplementer + " " + cpuArchitecture + " " + cpuVariant + " " + cpuPart + " " + cpuRevision + " " + hardware;
        } catch (IOException ex) {
            LOG.warn("Can't get CPU info", ex);
            return "unknown";
        }
    }

    /**
     * Reports two pairs in MB. The first is system-wide used RAM (total minus available, from
     * ActivityManager) over total. The second is this process's Java heap in use over the heap
     * limit. Example: totalMem 4096 MiB and availMem 1536 MiB give "2560 MB / 4096 MB".
     */
    private static String getRamUsage() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) ContextHolder.ACTIVITY.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);

        long totalMem = memInfo.totalMem;
        long info = (totalMem - memInfo.availMem) / (1024 * 1024);
        long totalMemInfo = totalMem / (1024 * 1024);
        Runtime runtime = Runtime.getRuntime();
        long allocatedMem = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long allocatedMemMax = runtime.maxMemory() / (1024 * 1024);

        return info + " MB / " + totalMemInfo + " MB, " + allocatedMem + " MB / " + allocatedMemMax + " MB";
    }

    /**
     * Reads only the first line of /proc/meminfo and keeps the last run of digits on it. That
     * value is treated as kB and converted to MB by integer division, so "MemTotal: 3902456 kB"
     * gives 3810 MB. A line with no digits leaves "0".
     */
    private static String getTotalRam() {
        try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
            String load = reader.readLine();
            Matcher matcher = Pattern.compile("(\\d+)").matcher(load);
            String value = "0";
            while (matcher.find()) {
                value = matcher.group(1);
            }
            return (Long.parseLong(value) / 1024) + " MB";
        } catch (IOException ex) {
            LOG.warn("Can't get RAM size", ex);
            return "unknown";
        }
    }

    /**
     * Uptime comes from SystemClock.uptimeMillis, which excludes deep sleep, and is split into
     * days and HH:MM:SS. The day part is printed only when nonzero. Example: 90061 s is 1 day with
     * 3661 s left, so "1d, 01:01:01".
     */
    public static String getUptime() {
        long uptimeSeconds = SystemClock.uptimeMillis() / 1000;
        int days = (int) (uptimeSeconds / 86400L);
        long remainingSeconds = uptimeSeconds % 86400;
        int hours = (int) (remainingSeconds / 3600L);
        remainingSeconds %= 3600;
        int minutes = (int) (remainingSeconds / 60L);
        long seconds = remainingSeconds % 60L;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d, ");
        }
        return sb.append(String.format("%02d:%02d:%02d", hours, minutes, seconds)).toString();
    }

    /**
     * The method is found with getDeclaredMethod and setAccessible, then invoked statically with a
     * null MIME type for each row. Any exception, including a failed lookup, is only logged and
     * ends the table at the point already reached.
     */
    private void printMediaCodecInfo(StringBuilder sb) {
        try {
            Method isHwAcc = MediaCodecUtil.class.getDeclaredMethod("isHardwareAccelerated", android.media.MediaCodecInfo.class, String.class);
            isHwAcc.setAccessible(true);
            sb.append("<br><br><b>").append(Localization.getString("available_video_decoders")).append(":</b><table border='1' cellpadding='3' cellspacing='0' style='font-size:85%'><thead><tr><th>Decoder name</th><th>Codec</th><th>Max instances</th><th>Max width</th><th>Max height</th><th>Max FPS</th><th>Max bitrate</th><th>Hardware accelerated</th><thead>");
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (android.media.MediaCodecInfo codecInfo : list.getCodecInfos()) {
                // Skips aliases (checkable only from API 29), encoders and names ending in
                // ".secure". Each remaining supported type becomes a row only if it has video
                // capabilities, which leaves out non-video types.
                if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || !codecInfo.isAlias()) && !codecInfo.isEncoder() && !codecInfo.getName().endsWith(".secure")) {
                    for (String type : codecInfo.getSupportedTypes()) {
                        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
                        MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                        if (videoCaps != null) {
                            String typeDesc = VIDEO_CODEC_TYPE_MAP.get(type);
                            // Columns show: max instances (only from API 23); upper bounds of
                            // width, height and frame rate; the bitrate upper bound divided by
                            // 1024 and labelled Kbps; and "Yes" only when the reflective call
                            // returns TRUE.
                            sb.append("<tr><td>").append(codecInfo.getName()).append("</td><td>").append(type).append(typeDesc != null ? " - " + typeDesc : "").append("</td><td>").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? caps.getMaxSupportedInstances() : "").append("</td><td>").append(videoCaps.getSupportedWidths().getUpper()).append(" px</td><td>").append(videoCaps.getSupportedHeights().getUpper()).append(" px</td><td>").append(videoCaps.getSupportedFrameRates().getUpper()).append("</td><td>").append(videoCaps.getBitrateRange().getUpper() / 1024).append(" Kbps").append("</td><td>").append(Boolean.TRUE.equals(isHwAcc.invoke(null, codecInfo, null)) ? "Yes" : "<span style='color:#888'>No</span>").append("</td></tr>");
                        }
                    }
                }
            }
            sb.append("</table>");
        } catch (Exception ex) {
            LOG.warn("Can't output video decoders", ex);
        }
    }

    /**
     * Maps one known implementer code to a name after trimming; any other input is returned
     * unchanged and untrimmed.
     */
    public static String translateCpuImplementer(String in) {
        return in.trim().equals("0x41") ? "ARM" : in;
    }

    /**
     * Looks up the trimmed part code. Unknown codes fall through the switch and return the input
     * as given, surrounding whitespace included. Different codes can share a label.
     */
    private static String translateCpuPart(String in) {
        String result = in;
        switch (in.trim()) {
            case "0xd0d":
                result = "Cortex A77";
                break;
            case "0xd0e":
                result = "Cortex A76";
                break;
            case "0xd41":
                result = "Cortex A78";
                break;
            case "0xd44":
                result = "Cortex X1";
                break;
            case "0xd08":
                result = "Cortex A72";
                break;
            case "0xd46":
                result = "Cortex A510";
                break;
            case "0xd40":
                result = "Neoverse V1";
                break;
            case "0xd47":
                result = "Cortex A710";
                break;
            case "0xd48":
                result = "Cortex X2";
                break;
            case "0xd49":
                result = "Neoverse N2";
                break;
            case "0xd4f":
                result = "Noeverse V2";
                break;
            case "0xd0c":
                result = "Neoverse N1";
                break;
            case "0xd05":
                result = "Cortex A55";
                break;
            case "0xd4e":
                result = "Cortex X3";
                break;
            case "0xd0b":
                result = "Cortex A76";
                break;
            case "0xd04":
                result = "Cortex A35";
                break;
            case "0xd03":
                result = "Cortex A53";
                break;
            case "0xd09":
                result = "Cortex A73";
                break;
            case "0xc0d":
                result = "Rockchip RK3288";
                break;
            case "0xc0f":
                result = "Cortex A15";
                break;
            case "0xc0e":
                result = "Cortex A17";
                break;
            case "0xd07":
                result = "Cortex A87";
                break;
            case "0xd0a":
                result = "Cortex A75";
                break;
            case "0xd01":
                result = "Cortex A32";
                break;
            case "0xc07":
                result = "Cortex A7";
                break;
            case "0xc05":
                result = "Cortex A5";
                break;
            case "0xd06":
                result = "Cortex A65";
                break;
            case "0xd4a":
                result = "Neoverse E1";
                break;
            case "0xd4d":
                result = "Cortex A715";
                break;
            case "0xc09":
                result = "Cortex A12";
                break;
            case "0xc08":
                result = "Cortex A8";
                break;
        }
        return result;
    }
}
