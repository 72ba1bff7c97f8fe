/*
 * Runs the startup steps shared by platforms: schedules an optional reboot, loads the database,
 * creates a certificate when the check fails, and runs an optional user script. Subclasses supply
 * the cache directory that holds the reboot script, and their own timers. The reboot delay comes
 * from a setting that is either a whole number of hours or a time of day with an optional day
 * count, and is turned into seconds before a shell script sleeps and then reboots.
 */
package sk.dorvedor.slideshow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CertificateUtils;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Class, which initializes all common startup components.
 */
public abstract class Initializer {

    protected static final Logger LOG = LoggerFactory.getLogger(Initializer.class);

    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
    private static final String[] TIME_PATTERNS = new String[]{"HH:mm", "HH:mm:ss"};

    /**
     * Runs script specified in settings, if any
     */
    private void runAfterStartScript() {
        String script = UserSettings.AFTER_START_SCRIPT.getString();
        if (script != null && !script.isEmpty()) {
            try {
                Shell.Response response = Shell.processWithOutput(script);
                LOG.info("After start script run with result: {}", response);
            } catch (Exception ex) {
                LOG.warn("Can't run after start script", ex);
            }
        }
    }

    /**
     * Setups system watchdog/reboot function, if specified.
     */
    private void setWatchdog() {
        String times = UserSettings.WATCHDOG_REBOOT_TIME.getString();
        if (times == null || times.isEmpty()) {
            return;
        }
        // A bare number means hours: 12 gives 43200 seconds; it is capped at 100000 hours,
        // 360000000 seconds, which still fits an int.
        if (NUMBER_PATTERN.matcher(times).matches()) {
            int seconds = Integer.parseInt(times);
            if (seconds > 0) {
                setWatchdogSeconds(Math.min(seconds, 100000) * 3600); // Max 100 000 hours
            }
            return;
        }
        try {
            // Two formats - "HH:mm:ss" and "HH:mm"
            int daysToReboot = 1; // Number of days, when reboot should be executed (1 => every day)
            // A suffix such as 04:30x3 means every third day at 04:30; an x at index 0 is not
            // treated as a separator.
            int idx = times.indexOf('x');
            if (idx > 0) {
                daysToReboot = Integer.parseInt(times.substring(idx + 1));
                times = times.substring(0, idx);
            }
            Calendar now = Calendar.getInstance();
            Calendar future = Calendar.getInstance();
            // The parsed time has no date of its own, so the year, month and day are copied from
            // now to get today at that time.
            future.setTime(DateUtils.parseDate(times, TIME_PATTERNS));
            future.set(Calendar.YEAR, now.get(Calendar.YEAR));
            future.set(Calendar.MONTH, now.get(Calendar.MONTH));
            future.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
            int seconds = (int) ((future.getTimeInMillis() - now.getTimeInMillis()) / 1000L);
            // A target already past or under ten minutes away moves to tomorrow: at 03:55 a target
            // of 04:00 gives 300, then 86700 seconds; with x3, two more days are added.
            if (seconds < 600) { // Minimum 10 minutes
                seconds += 24 * 3600;
            }
            if (daysToReboot > 1) {
                seconds += (Math.min(daysToReboot, 10000) - 1) * 24 * 3600; // Max 10 000 days
            }
            setWatchdogSeconds(seconds);
        } catch (Exception ex) {
            LOG.error("Can't parse watchdog time '{}'", times, ex);
        }
    }

    /**
     * Setups exact number of seconds until reboot
     *
     * @param seconds number of seconds
     */
    private void setWatchdogSeconds(int seconds) {
        try {
            // The script goes to the cache directory; when daemonize exists it detaches the
            // sleeping script, otherwise the script backgrounds itself with nohup, so the shell
            // call returns at once.
            File rebootFile = new File(getCacheDir(), "reboot.sh");
            if (new File("/system/xbin/daemonize").exists()) {
                FileUtils.write(rebootFile, "#!/system/bin/sh\n" +
                        "sleep " + seconds + "; reboot\n", StandardCharsets.UTF_8);
                int result = Shell.process("chmod 777 " + rebootFile.getAbsolutePath()
                        + "; daemonize " + rebootFile.getAbsolutePath());
                if (result == 0) {
                    LOG.debug("Watchdog set to {} seconds", seconds);
                } else {
                    LOG.error("Can't set watchdog, result code is {}", result);
                }
            } else {
                FileUtils.write(rebootFile, "#!/system/bin/sh\n" +
                        "nohup sh -c 'sleep " + seconds + "; reboot' > /dev/null 2>&1 &\n", StandardCharsets.UTF_8);
                int result = Shell.process("chmod 777 " + rebootFile.getAbsolutePath()
                        + "; " + rebootFile.getAbsolutePath());
                if (result == 0) {
                    LOG.debug("Watchdog set to {} seconds", seconds);
                } else {
                    LOG.error("Can't set watchdog, result code is {}", result);
                }
            }
        } catch (Exception ex) {
            LOG.error("Can't set watchdog", ex);
        }
    }

    /**
     * Returns cache directory
     */
    protected abstract File getCacheDir();

    /**
     * Setups timers.
     */
    public abstract void setTimers();

    /**
     * Initializes all common components
     */
    public void initCommons() {
        // The watchdog is set first, so the reboot stays scheduled even if database loading or
        // certificate work throws afterward.
        setWatchdog();
        DatabaseManager.loadDatabase();
        if (!CertificateUtils.checkCertificate()) {
            CertificateUtils.generateCertificate();
        }
        runAfterStartScript();
    }

}
