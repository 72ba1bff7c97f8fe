package sk.dorvedor.slideshow.item;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;

/**
 * Counts how many times and how long each item was shown on the main panel. The totals are kept
 * in {@link FileConstants#ITEM_COUNTER_FILE} (saved when the timer runs this task); the plays since
 * the last report are sent over MQTT by {@link #sendStatistics()}.
 */
public class ItemCounter extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(ItemCounter.class);

    /** name -> {count, milliseconds}, all time */
    private static Map<String, long[]> totals;
    /** name -> {count, milliseconds}, since the last MQTT report */
    private static final Map<String, long[]> unsent = new TreeMap<>();
    private static String lastItem;
    private static long lastItemStart;
    private static boolean lastItemRunning;

    /**
     * Loaded from the file on first use; every caller holds the lock on ItemCounter.class.
     */
    private static Map<String, long[]> getTotals() {
        if (totals == null) {
            totals = new TreeMap<>();
            File file = new File(FileConstants.ITEM_COUNTER_FILE);
            if (file.exists()) {
                try {
                    // Line format: count;milliseconds;name
                    for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                        // Limit 3 keeps a name containing ';' whole, e.g. "2;5000;a;b" gives the
                        // name "a;b".
                        String[] parts = line.split(";", 3);
                        // Lines without two separators are skipped.
                        if (parts.length == 3) {
                            totals.put(parts[2], new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])});
                        }
                    }
                } catch (IOException | NumberFormatException ex) {
                    LOG.warn("Can't read item counter file '{}'", file, ex);
                }
            }
        }
        return totals;
    }

    private static void add(Map<String, long[]> map, String name, long count, long millis) {
        long[] value = map.get(name);
        if (value == null) {
            value = new long[2];
            map.put(name, value);
        }
        value[0] += count;
        value[1] += millis;
    }

    private static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Hours don't wrap at 24; e.g. 3,725,000 ms is 3725 s, shown as 1:02:05.
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Starts counting a newly shown item; the previous one is finished first.
     *
     * @param name file name or description of the item
     */
    public static synchronized void addItem(String name) {
        // Closes the previous item's time before the name changes.
        finishLastItem();
        lastItem = name;
        lastItemStart = System.currentTimeMillis();
        lastItemRunning = true;
        // A show is counted when it starts; its time is added when it finishes.
        add(getTotals(), name, 1, 0);
        add(unsent, name, 1, 0);
    }

    /**
     * Adds the display time of the item shown now to its statistics; the item stays the last one.
     */
    public static synchronized void finishLastItem() {
        if (lastItemRunning) {
            // max keeps the time from going negative if the clock moves backwards.
            long millis = Math.max(0, System.currentTimeMillis() - lastItemStart);
            add(getTotals(), lastItem, 0, millis);
            add(unsent, lastItem, 0, millis);
            // Cleared so a second call doesn't add the same time again.
            lastItemRunning = false;
        }
    }

    /**
     * @return name of the item shown last, or null if nothing was shown yet
     */
    public static synchronized String getLastItem() {
        return lastItem;
    }

    /**
     * @return HTML-escaped name of the last item with the time it was shown, or an empty string
     */
    public static synchronized String getLastItemFormatted() {
        if (lastItem == null) {
            return "";
        }
        return AbstractFormPage.escapeHTML(lastItem) + " ("
                + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(lastItemStart)) + ")";
    }

    /**
     * @return HTML table of all items with their show count and total display time
     */
    public static synchronized String getHTML() {
        StringBuilder sb = new StringBuilder("<table class='styledTable'><thead><tr><th>")
                .append(Localization.getString("file")).append("</th><th>")
                .append(Localization.getString("number")).append("</th><th>")
                .append(Localization.getString("duration")).append("</th></tr></thead>");
        for (Map.Entry<String, long[]> entry : getTotals().entrySet()) {
            sb.append("<tr><td>").append(AbstractFormPage.escapeHTML(entry.getKey()))
                    .append("</td><td>").append(entry.getValue()[0])
                    .append("</td><td>").append(formatDuration(entry.getValue()[1]))
                    .append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    /**
     * Sends the items shown since the last report over MQTT as JSON,
     * {"name": {"count": n, "seconds": s}, ...}, and starts counting anew.
     */
    public static void sendStatistics() {
        JSONObject json = new JSONObject();
        // The JSON is built under the lock but sent outside it, so a slow MQTT send doesn't block
        // addItem.
        synchronized (ItemCounter.class) {
            if (unsent.isEmpty()) {
                return;
            }
            try {
                for (Map.Entry<String, long[]> entry : unsent.entrySet()) {
                    json.put(entry.getKey(), new JSONObject()
                            .put("count", entry.getValue()[0])
                            .put("seconds", entry.getValue()[1] / 1000));
                }
            } catch (JSONException ex) {
                LOG.warn("Can't create statistics message", ex);
                // On failure unsent is kept and goes into the next report.
                return;
            }
            // Cleared before sending, so these plays appear in no later report.
            unsent.clear();
        }
        MqttService.sendStatistics(json.toString());
    }

    /**
     * Saves the totals to the counter file.
     */
    @Override
    public void run() {
        List<String> lines = new ArrayList<>();
        // Lines are built under the lock and written outside it; an item still showing has no time
        // in them until finishLastItem.
        synchronized (ItemCounter.class) {
            for (Map.Entry<String, long[]> entry : getTotals().entrySet()) {
                // The name goes last, matching the split limit used when reading.
                lines.add(entry.getValue()[0] + ";" + entry.getValue()[1] + ";" + entry.getKey());
            }
        }
        try {
            FileUtils.writeLines(new File(FileConstants.ITEM_COUNTER_FILE), StandardCharsets.UTF_8.name(), lines);
        } catch (IOException ex) {
            LOG.warn("Can't save item counter file", ex);
        }
    }
}
