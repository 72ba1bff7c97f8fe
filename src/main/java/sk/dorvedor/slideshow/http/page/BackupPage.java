/*
 * Serves the backup page, which has a download form for backup sections and a two-step restore
 * flow. A POST with an uploaded "backup" file moves the file into the temp folder and validates
 * it, which fills backupContent and backupFilePath. When backupContent is set, writePage shows a
 * per-section import/delete form instead of the upload form. Submitting that form sends only the
 * temp file name back, so a second POST imports from the temp folder and then deletes the file. A
 * ".zip" ending on the original name selects the archive path: configuration.xml goes to
 * RestoreService, and other entries are counted or copied into the content folder.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.config.ConfigurationException;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.http.Responder;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

public class BackupPage extends AbstractFormPage {

    /**
     * Holds pairs of section key and value filled by processPostValidate. The value is a String
     * for a "description" entry and a count for every other entry. A null value makes writePage
     * show the upload form.
     */
    private List<Couple<String, Object>> backupContent;
    /**
     * Holds only the name of the moved upload inside TEMP_PATH. It is echoed in a hidden field and
     * comes back as the "backup" parameter of the import request.
     */
    private String backupFilePath;
    /**
     * Holds the name the client gave the file. Its ".zip" suffix picks the format in both steps,
     * and the name is carried from the first step to the second through the hidden
     * originalFileName field.
     */
    private String originalFileName;

    public BackupPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("backup_title");
    }

    @Override
    protected void process() {
        if (isPost()) {
            // If an upload is present, this is the validation step, and params holds the
            // client-side file name under the same key. Without an upload, "backup" is the temp
            // file name from the hidden field.
            String file = files.get("backup");
            if (file != null) {
                originalFileName = params.get("backup");
                processPostValidate(new File(file));
            } else {
                originalFileName = params.get("originalFileName");
                processPostImport(params.get("backup"));
            }
        }

        // Prefills the download form's description with the device name when the request did not
        // supply one.
        if (!params.containsKey("description")) {
            params.put("description", UserSettings.DEVICE_NAME.getString());
        }
    }

    /**
     * Returns the text after the last '/' of the bundled schema's targetNamespace. A value with no
     * slash is returned whole, because lastIndexOf gives -1 and substring(0) keeps every
     * character. Read or parse failures are logged and give an empty string.
     */
    private String getSchemaVersion() {
        try (InputStream in = Responder.class.getClassLoader().getResourceAsStream("configuration.xsd")) {
            Document doc = new SAXBuilder().build(in);
            String value = doc.getRootElement().getAttribute("targetNamespace").getValue();
            return value.substring(value.lastIndexOf('/') + 1);
        } catch (IOException | JDOMException ex) {
            LOG.error("Can't get schema version", ex);
            return "";
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<i>");
        sb.append(Localization.getString("backup_info"));
        sb.append("<br>");
        sb.append(Localization.getString("backup_xsd_download"));
        sb.append(": <a href='/backup/configuration.xsd'>configuration.xsd ").append(getSchemaVersion()).append("</a></i>");
        sb.append("<h3>").append(Localization.getString("backup_download")).append("</h3>");
        sb.append("<form method='post' action='/backup/download' id='conf-download'>");
        sb.append(Localization.getString("backup_download_info")).append(":");
        sb.append("<table>");
        // The key closes the id attribute and appends an onchange handler. Toggling this box
        // therefore sets every other checkbox in the form to the same state and fires their change
        // events.
        writeCheckboxTableLine(sb, "all' onchange='$(\"#conf-download input[type=checkbox]:not([id=all])\").prop(\"checked\", this.checked).trigger(\"change\");",
                "<i>" + Localization.getString("select_all") + "</i>");
        writeCheckboxTableLine(sb, "settings", Localization.getString("device_settings"));
        writeCheckboxTableLine(sb, "users", Localization.getString("users"));
        writeCheckboxTableLine(sb, "screenLayouts", Localization.getString("screen_layouts_playlists_items"));
        writeCheckboxTableLine(sb, "downloads", Localization.getString("grabber"));
        writeCheckboxTableLine(sb, "rssMessages", Localization.getString("rss_messages"));
        writeCheckboxTableLine(sb, "fileDatas", Localization.getString("file_datas"));
        writeCheckboxTableLine(sb, "triggers", Localization.getString("triggers"));
        writeCheckboxTableLine(sb, "keyMapping", Localization.getString("key_mapping"));
        writeCheckboxTableLine(sb, "media_files", Localization.getString("media_files"));
        writeFormTableLine(sb, "description", "text", Localization.getString("backup_description"));
        sb.append("</table><input type='submit' class='button' value='").append(Localization.getString("backup_download_go")).append("'/>");
        sb.append("</form>");
        sb.append("<h3>").append(Localization.getString("backup_restore")).append("</h3>");

        if (backupContent == null) {
            sb.append("<form method='post' enctype='multipart/form-data'>");
            sb.append(Localization.getString("backup_file")).append(": ");
            sb.append("<input type='file' name='backup' accept='.xml,text/xml,.zip,application/zip' required/><br>");
            sb.append("<input type='submit' class='button' value='").append(Localization.getString("backup_restore")).append("'/>");
            sb.append("</form>");

            sb.append(getError("backup"));
        } else {
            // A leading description entry is shown as text and removed from the list, so the loop
            // below does not offer it as an importable section.
            if (!backupContent.isEmpty() && backupContent.get(0).getFirst().equals("description")) {
                sb.append("<p><b>").append(Localization.getString("backup_description")).append(":</b> ");
                sb.append(escapeHTML((String) backupContent.get(0).getSecond())).append("</p>");
                backupContent.remove(0);
            }
            sb.append(Localization.getString("backup_restore_info"));
            sb.append(":<form method='post'>"
                    + "<input type='hidden' name='backup' value='").append(backupFilePath).append("'/>"
                    + "<input type='hidden' name='originalFileName' value='").append(escapeHTML(originalFileName)).append("'/>"
                    + "<table>");
            // Each visible checkbox (suffix 0) copies its state into a hidden field (suffix 1)
            // that carries the submitted name. A value is therefore sent even when the box is
            // unchecked. Import defaults to "true" and delete defaults to "false", and the count
            // appears as, for example, "(12x)".
            for (Couple<String, Object> couple : backupContent) {
                String key = "import-" + couple.getFirst();
                String deleteKey = "delete-" + couple.getFirst();
                sb.append("<tr><td><label for='").append(key).append("0'>").append(Localization.getString(couple.getFirst())).append(" (")
                        .append(couple.getSecond()).append("x):</label> ")
                        .append("</td><td><input type='checkbox' id='").append(key)
                        .append("0' onchange='document.getElementById(\"").append(key).append("1\").value = this.checked;' checked/>")
                        .append("<input type='hidden' id='").append(key).append("1' name='").append(key).append("' value='true'/>")
                        .append("</td><td><label for='").append(deleteKey).append("0'>").append(Localization.getString("delete_existing")).append(":</label>")
                        .append("</td><td><input type='checkbox' id='").append(deleteKey)
                        .append("0' onchange='document.getElementById(\"").append(deleteKey).append("1\").value = this.checked;'/>")
                        .append("<input type='hidden' id='").append(deleteKey).append("1' name='").append(deleteKey).append("' value='false'/>")
                        .append("</td></tr>");

            }
            sb.append("</table><input type='submit' class='button' value='").append(Localization.getString("backup_restore")).append("'/></form>");
        }
    }

    /**
     * Runs the import step on the file named by the hidden field. The outcome is either
     * resultMessage or an error under "backup", and the temp file is removed afterwards.
     */
    private void processPostImport(String backupId) {
        String message;
        // Only the file name is used, so the request cannot point outside of the temp folder
        File backupFile = new File(FileConstants.TEMP_PATH, new File(backupId).getName());
        // Rejects missing files and files under 65 bytes before any parsing.
        if (backupFile.exists() && backupFile.length() >= 65) {
            try {
                // For archives, the content folder is cleared first (if requested) so that
                // unpacked media are not deleted afterwards. XML files go straight to
                // RestoreService together with the import/delete flags in params.
                if (originalFileName.toLowerCase(Locale.US).endsWith(".zip")) {
                    clearContentFolder();
                    unpackZip(backupFile);
                } else {
                    RestoreService.importFromXml(backupFile, params);
                }
                // The scheduled layout is reloaded only when the layouts section was selected for
                // import.
                if (Boolean.parseBoolean(params.get("import-screen_layouts_playlists_items"))) {
                    CurrentScreenLayoutResolver.forceReloadScheduledLayout();
                }

                resultMessage = Localization.getString("backup_restore_success");
                // A reload notice is appended only when device settings were imported.
                if (Boolean.parseBoolean(params.get("import-settings"))) {
                    resultMessage += "<br>" + Localization.getString("update_apply_reload");
                }
                message = null;
            } catch (Exception e) {
                LOG.error("Can't restore backup", e);
                message = Localization.getString("backup_restore_error") + ": " + e.getMessage();
            }
        } else {
            message = Localization.getString("backup_restore_error") + ": File is too small";
        }
        if (message != null) {
            addError("backup", message);
        }
        // Deletion runs on success, on failure and on the too-small path alike.
        backupFile.delete();
    }

    /**
     * Empties the content folder only when "delete-media_files" is "true". Each child is removed
     * with deleteQuietly, so a file that cannot be deleted does not stop the rest.
     */
    private void clearContentFolder() {
        boolean deleteExisting = Boolean.parseBoolean(params.get("delete-media_files"));
        if (deleteExisting) {
            File contentFolder = new File(FileConstants.CONTENT_PATH);
            Arrays.asList(contentFolder.listFiles()).forEach(FileUtils::deleteQuietly);
        }
    }

    /**
     * Runs the validation step. It moves the upload into TEMP_PATH and records what the backup
     * contains, so the page can offer a choice of sections.
     */
    private void processPostValidate(File backupFile) {
        String message;
        if (backupFile.exists() && backupFile.length() >= 65) {
            File f = new File(FileConstants.TEMP_PATH, backupFile.getName());
            try {
                FileUtils.moveFile(backupFile, f);
                // Schedules removal at JVM exit in case the import step is never submitted.
                f.deleteOnExit();
                if (originalFileName.toLowerCase(Locale.US).endsWith(".zip")) {
                    List<Couple<String, Object>> result = new ArrayList<>();
                    int counter = 0;
                    // Scans every entry. The configuration.xml stream adds its sections, and every
                    // other non-directory entry counts as a media file. For example,
                    // configuration.xml plus an "img/" folder holding two files gives the XML's
                    // sections followed by ("media_files", 2).
                    try (ZipInputStream in = new ZipInputStream(new FileInputStream(f))) {
                        ZipEntry ze;
                        while ((ze = in.getNextEntry()) != null) {
                            if (ze.getName().equals("configuration.xml")) {
                                result.addAll(RestoreService.validateContent(in));
                            } else if (!ze.isDirectory()) {
                                counter++;
                            }
                        }
                    }
                    result.add(new Couple<>("media_files", counter));
                    backupContent = result;
                } else {
                    backupContent = RestoreService.validateContent(f);
                }
                // Only the name is kept; processPostImport rebuilds the path under TEMP_PATH from
                // it.
                backupFilePath = f.getName();
                message = null;
                resultMessage = Localization.getString("backup_validate_success");
            } catch (Exception e) {
                LOG.error("Can't restore backup", e);
                message = Localization.getString("backup_restore_error") + ": " + e.getMessage();
            }
        } else {
            message = Localization.getString("backup_restore_error") + ": " + Localization.getString("update_too_small");
        }
        if (message != null) {
            addError("backup", message);
        }
    }

    /**
     * Processes entries in archive order. configuration.xml is imported straight from the stream,
     * and other file entries are copied only when "import-media_files" is "true".
     */
    private void unpackZip(File source) throws IOException, ConfigurationException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(source))) {
            ZipEntry ze;
            while ((ze = in.getNextEntry()) != null) {
                if (ze.getName().equals("configuration.xml")) {
                    RestoreService.importFromXml(in, params);
                } else if (!ze.isDirectory() && Boolean.parseBoolean(params.get("import-media_files"))) {
                    File target = new File(FileConstants.CONTENT_PATH, ze.getName());
                    // Skip entries that would be written outside of the content folder
                    String contentPath = new File(FileConstants.CONTENT_PATH).getCanonicalPath() + File.separator;
                    if (!target.getCanonicalPath().startsWith(contentPath)) {
                        continue;
                    }
                    // Creates the folders for nested entry paths before writing.
                    target.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        // ZipInputStream ends reading at the current entry's boundary, so only
                        // this entry's bytes are copied.
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
    }
}
