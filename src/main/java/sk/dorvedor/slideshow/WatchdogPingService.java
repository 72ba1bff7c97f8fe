/*
 * Pings one host per run call and reboots the device once consecutive failures reach the
 * configured count. The configured address wins, and the gateway cached by init is the fallback
 * only while gateway pinging stays enabled.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.settings.UserSettings;


public class WatchdogPingService {

    private static final Logger LOG = LoggerFactory.getLogger(WatchdogPingService.class);

    private static int failCount = 0;
    private static String defaultGatewayIp;

    public static String init() {
        defaultGatewayIp = null;
        if (UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.getBoolean()) {
            NetworkInfo networkInfo = PlatformDependentFactory.getNetworkInfo();
            if (networkInfo.getGateway() != null && !networkInfo.getGateway().isEmpty()) {
                defaultGatewayIp = networkInfo.getGateway();
                return defaultGatewayIp;
            }
        }
        return UserSettings.WATCHDOG_PING_ADDRESS.getString();
    }

    public static void run() {
        String address = UserSettings.WATCHDOG_PING_ADDRESS.getString();
        // Without any target the failure count resets, so failures from an earlier target do not
        // carry over.
        if (address == null || address.isEmpty()) {
            if (defaultGatewayIp != null && UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.getBoolean()) {
                address = defaultGatewayIp;
            } else {
                failCount = 0;
                return;
            }
        }
        // An address starting with a dash would be read by ping as an option, so it is refused and
        // the counter is left unchanged.
        if (address.startsWith("-")) {
            LOG.warn("Invalid ping address '{}'", address);
            return;
        }
        int exitCode;
        try {
            // -c 1 sends one echo request and ping exits 0 only when a reply arrives; an
            // IOException leaves the counter unchanged.
            Process process = new ProcessBuilder("ping", "-c", "1", address)
                    .redirectErrorStream(true)
                    .start();
            exitCode = process.waitFor();
        } catch (IOException e) {
            LOG.warn("Can't ping address '{}'", address, e);
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        processPingResult(address, exitCode);
    }

    /**
     * Only consecutive failures count: with WATCHDOG_PING_TIMES 3, fail, fail, success, fail
     * leaves the counter at 1, while three failures in a row reach 3 and request a reboot.
     */
    private static void processPingResult(String address, int exitCode) {
        if (exitCode == 0) {
            failCount = 0;
        } else {
            failCount++;
            int maxTimes = UserSettings.WATCHDOG_PING_TIMES.getInteger();
            if (failCount >= maxTimes) {
                LOG.info("Ping '{}' failed {} times, rebooting device", address, failCount);
                PlatformDependentFactory.reboot();
            } else {
                LOG.trace("Ping '{}' failed {} times", address, failCount);
            }
        }
    }
}
