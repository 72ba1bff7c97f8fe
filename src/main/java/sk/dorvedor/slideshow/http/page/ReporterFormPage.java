/*
 * Serves a problem-report form and, when it is submitted, bundles diagnostics into a ZIP archive
 * and uploads it over HTTP. process hands the posted email and message to sendReport. sendReport
 * writes the archive to a temporary file through prepareZipFile, posts it as a multipart form with
 * sendZipFile, and deletes the file in a finally block. prepareZipFile adds each diagnostic
 * section in its own guarded block, so a failing section is logged and the others are still
 * written. writeOutputOfProcess copies an external command's standard output into a stream and
 * supplies both the file listing and the logcat entries.
 */
package sk.dorvedor.slideshow.http.page;

import android.content.pm.PackageManager;
import android.os.Build;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.ApiService;
import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.config.BackupService;
import sk.dorvedor.slideshow.http.Responder;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.HttpUtils;
import sk.dorvedor.slideshow.utils.ScreenshotUtils;
import sk.dorvedor.slideshow.utils.UsageStatsUtils;

public class ReporterFormPage extends AbstractFormPage {
    /**
     * Endpoint that receives the multipart report; sendZipFile posts every report here.
     */
    private static final String REPORT_URL = "https://problem-reports.example/report-problem.php";

    @Override
    protected String getPageHeader() {
        return Localization.getString("reporter");
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<p><i>").append(Localization.getString("reporter_help")).append("</i></p>");
        sb.append("<form method='POST'>");
        sb.append("<table>");
        // The type argument carries extra attributes after a closing quote, which makes the
        // message mandatory in the browser and widens the field; the email field gets only the
        // width, so it may be left empty.
        writeFormTableLine(sb, "message", "text' required style='width:500px", Localization.getString("reporter_message"), Localization.getString("reporter_message_help"));
        writeFormTableLine(sb, "email", "email' style='width:500px", Localization.getString("reporter_email"), Localization.getString("reporter_email_help"));
        sb.append("</table><input type='submit' class='button' value='").append(Localization.getString("send")).append("'/>");
        sb.append("</form>");
    }

    public ReporterFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    /**
     * Closing the ZipOutputStream also closes out, so the caller must not reuse it. Each
     * putNextEntry sits outside its guard, so an entry whose content fails still appears in the
     * archive, empty or cut short. An IOException from putNextEntry itself aborts the whole
     * archive and reaches the caller.
     */
    public static void prepareZipFile(OutputStream out, String email, String message) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("software.html"));
            try {
                StringBuilder sb = new StringBuilder();
                (new AboutSoftwarePage()).writePage(sb);
                zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                LOG.error("Can't write software page", t);
            }
            zip.putNextEntry(new ZipEntry("hardware.html"));
            try {
                StringBuilder sb = new StringBuilder();
                (new AboutHardwarePage(true)).writePage(sb);
                zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                LOG.error("Can't write hardware page", t);
            }
            zip.putNextEntry(new ZipEntry("threads.html"));
            try {
                zip.write(Responder.getThreads().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                LOG.error("Can't write threads page", t);
            }
            zip.putNextEntry(new ZipEntry("files.txt"));
            try {
                writeOutputOfProcess(zip, "ls -Rla " + FileConstants.MAIN_PATH);
            } catch (Throwable t) {
                LOG.error("Can't write list of files", t);
            }
            zip.putNextEntry(new ZipEntry("screenshot.jpg"));
            // The stream is opened in the resource header, so a failure to capture the screenshot
            // lands in the same catch as a failed copy.
            try (InputStream is = ScreenshotUtils.getScreenshot(true)) {
                IOUtils.copy(is, zip);
            } catch (Throwable t) {
                LOG.error("Can't write screenshot file", t);
            }
            zip.putNextEntry(new ZipEntry("configuration.xml"));
            try {
                // Every export section is switched on with the value true, so the XML covers
                // settings, layouts, downloads, file data, triggers, key mapping and additional
                // data.
                Map<String, String> items = new HashMap<>();
                items.put("settings", "true");
                items.put("screenLayouts", "true");
                items.put("downloads", "true");
                items.put("fileDatas", "true");
                items.put("triggers", "true");
                items.put("keyMapping", "true");
                items.put("additionalData", "true");
                zip.write(BackupService.exportToXml(items, null));
            } catch (Throwable t) {
                LOG.error("Can't write configuration file", t);
            }
            zip.putNextEntry(new ZipEntry("log.txt"));
            try (FileInputStream fis = new FileInputStream(FileConstants.LOG_FILE)) {
                IOUtils.copy(fis, zip);
            } catch (Throwable t) {
                LOG.error("Can't write log file", t);
            }
            // The rotated log and the database backup are optional: their entries are added only
            // when the file exists, so an archive may lack them.
            File log = new File(FileConstants.MAIN_PATH + "log-1.txt");
            if (log.exists()) {
                zip.putNextEntry(new ZipEntry("log-1.txt"));
                try (FileInputStream fis = new FileInputStream(log)) {
                    IOUtils.copy(fis, zip);
                } catch (Throwable t) {
                    LOG.error("Can't write log-1 file", t);
                }
            }
            File dbBackup = new File(FileConstants.DATABASE_FILE_BACKUP);
            if (dbBackup.exists()) {
                zip.putNextEntry(new ZipEntry("database.backup.sql"));
                try (FileInputStream fis = new FileInputStream(dbBackup)) {
                    IOUtils.copy(fis, zip);
                } catch (Throwable t) {
                    LOG.error("Can't write log-1 file", t);
                }
            }
            zip.putNextEntry(new ZipEntry("logcat.txt"));
            try {
                // -d dumps the buffer and exits instead of following it, -t 600 keeps only the
                // latest 600 lines, and threadtime prefixes each line with date, time and process
                // and thread ids.
                writeOutputOfProcess(zip, "logcat -d -v threadtime -t 600");
            } catch (Throwable t) {
                LOG.error("Can't write logcat file", t);
            }
            zip.putNextEntry(new ZipEntry("communication.json"));
            try {
                zip.write(ApiService.communicationDebug().toString(3).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                LOG.error("Can't write communication file", t);
            }
            zip.putNextEntry(new ZipEntry("signature.txt"));
            try {
                // Records the package name and, on the next line, the first signing certificate as
                // a hex string from Signature.toCharsString; an empty signatures array throws here
                // and is only logged.
                String signature = new StringBuilder(ContextHolder.CONTEXT.getPackageName())
                        .append("\n")
                        .append(ContextHolder.CONTEXT.getPackageManager().getPackageInfo(ContextHolder.CONTEXT.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString())
                        .toString();
                zip.write(signature.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                LOG.error("Can't write signature file", t);
            }
            // Usage events are collected only on API level 22 (LOLLIPOP_MR1) or later, joined one
            // per line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                zip.putNextEntry(new ZipEntry("usageStats.txt"));
                try {
                    zip.write(StringUtils.join(UsageStatsUtils.getUsageEvents(), '\n').getBytes(StandardCharsets.UTF_8));
                } catch (Throwable t) {
                    LOG.error("Can't write usage stats file", t);
                }
            }
            // The user's text is written last and without a guard, so a write failure here
            // propagates; a null email or message is written literally as null.
            zip.putNextEntry(new ZipEntry("message.txt"));
            zip.write(("Email: " + email + "\n\nMessage: " + message + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns true only when the server answers exactly 200; for example, 201 or 500 yields false.
     * An IOException from preparing or posting is logged and becomes false, and the finally block
     * deletes the temporary file on every path.
     */
    public static boolean sendReport(String email, String message) {
        File tmp = null;
        try {
            LOG.debug("Preparing report");
            tmp = File.createTempFile("slideshow-report-", ".zip");
            // The FileOutputStream is not closed here; prepareZipFile closes it through the ZIP
            // stream, so the file is complete before sendZipFile reads it.
            prepareZipFile(new FileOutputStream(tmp), email, message);
            int responseCode = sendZipFile(tmp, email, message);
            LOG.info("Report send with responseCode={}", responseCode);
            return responseCode == 200;
        } catch (IOException ex) {
            LOG.error("Can't send report", ex);
            return false;
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    private static int sendZipFile(File zip, String email, String message) throws IOException {
        // The email and message travel both as plain form fields and inside message.txt in the
        // archive; the ZIP part is always named report.zip, whatever the temporary file is called.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("message", message)
                .addFormDataPart("version", BuildInfo.VERSION)
                .addFormDataPart("branding", "Slideshow")
                .addFormDataPart("report", "report.zip", RequestBody.create(MediaType.parse("application/zip"), zip))
                .build();

        Request requestLog = new Request.Builder()
                .url(REPORT_URL)
                .post(formBody)
                .build();
        // Only the status code is read; the try block closes the response and its body.
        try (Response response = HttpUtils.getDefaultSlowClient().newCall(requestLog).execute()) {
            return response.code();
        }
    }

    /**
     * Runtime.exec splits the command on whitespace and runs it without a shell, so pipes,
     * redirection and quoting are not interpreted. Only standard output is copied, line by line,
     * and each line is re-terminated with a newline. Exceptions are logged rather than thrown, so
     * a failure here seldom reaches the caller's guard.
     */
    public static void writeOutputOfProcess(OutputStream out, String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.write('\n');
            }
        } catch (Exception ex) {
            LOG.error("Can't get logcat", ex);
        }
    }

    @Override
    protected void process() {
        // Only a POST sends a report, while a GET just renders the empty form. A failed send
        // attaches its error under the message field's key rather than setting a page-wide result.
        if (isPost()) {
            boolean sent = sendReport(params.get("email"), params.get("message"));
            if (sent) {
                resultMessage = Localization.getString("report_sent");
            } else {
                addError("message", Localization.getString("cant_send_report"));
            }
        }
    }
}
