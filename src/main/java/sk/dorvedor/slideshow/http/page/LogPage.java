/*
 * Shows the current log or a numbered archive as escaped lines. It also lists links to the current
 * log and to each existing archive. process keeps the log parameter only when it is all digits, so
 * writePage builds the archive path from digits alone.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.localization.Localization;

public class LogPage extends AbstractFormPage {
    /**
     * Null selects the current log; otherwise a digits-only archive number.
     */
    private String archiveNo;

    public LogPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        if (archiveNo != null) {
            return String.join("", "Log (", Localization.getString("archive"), "-", archiveNo, ")");
        }
        return String.join("", "Log (", Localization.getString("current"), ")");
    }

    @Override
    protected void process() {
        archiveNo = params.get("log");
        // Any non-digit value falls back to the current log.
        if (archiveNo != null && !archiveNo.matches("\\d+")) {
            archiveNo = null;
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("").append(Localization.getString("log_help")).append("");
        sb.append("<a class='link' href='/log'>")
                .append(Localization.getString("current")).append("");

        // Display archive logs
        for (int i = 1; i < 10; i++) {
            // Archives log-1 to log-9 are probed in order, and listing stops at the first missing
            // number, so archives after a gap are not linked.
            if (new File(FileConstants.MAIN_PATH + "log-" + i + ".txt").exists()) {
                sb.append("<a class='link' href='/log?log=").append(i).append("'>").append(Localization.getString("archive")).append("-").append(i).append("");
            } else {
                break;
            }
        }

        // Display logs
        String file = FileConstants.LOG_FILE;
        if (archiveNo != null) {
            file = String.join("", FileConstants.MAIN_PATH + "log-", archiveNo, ".txt");
        }
        sb.append("<div class='logs'>");
        // A read failure, such as an archive number with no file, is only logged, and the page
        // keeps whatever was appended.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(escapeHTML(line)).append("");
            }
            sb.append("</div>");
        } catch (Exception ex) {
            LOG.error("Can't get log", ex);
        }
    }
}
