/*
 * Queues files for download into the content folder and renders the upload page. process validates
 * the URL and file name, resolves the chosen subfolder, and confirms the target stays inside
 * CONTENT_PATH. It then hands the URL and relative target to Downloader and clears params, so the
 * form renders empty again. writePage shows the FTP link, a drop zone posting to /upload_file, the
 * download form with the current queue size, and the supported extensions joined from the
 * FileConstants sets.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.downloader.Downloader;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.UrlUtils;

/**
 * Allows to download file from internet to FTP folder.<br>
 * The download itself is done by {@link Downloader} and this page
 * schedules the download.
 */
public class UploadFormPage extends AbstractFormPage {

    public UploadFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("upload_new_files");
    }

    @Override
    protected void process() {
        if (isPost()) {
            String url = params.get("url");
            // URL and file-name errors are collected together so that both can show at once; the
            // return below stops processing if any was recorded.
            if (url == null || url.trim().isEmpty()) {
                addError("url", Localization.getString("url_empty"));
            } else if (!UrlUtils.isValid(url)) {
                addError("url", Localization.getString("url_invalid"));
            }
            // The name is encoded before every check, so the duplicate and extension tests see the
            // same name that is passed to Downloader.
            String fileName = FileUtils2.encodeFileName(params.get("fileName"));
            if (fileName == null || fileName.trim().isEmpty()) {
                addError("fileName", Localization.getString("file_name_empty"));
            } else if (new File(FileConstants.CONTENT_PATH + fileName).exists()) {
                addError("fileName", Localization.getString("file_rename_duplicate"));
            } else if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean() && !FileConstants.ALL_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
                addError("fileName", Localization.getString("unsupported_extension"));
            }
            if (hasAnyErrors()) {
                return;
            }
            String targetDir = params.get("directory");
            // Both null and '/' mean the content root, so the target becomes '/' followed by the
            // name.
            if (targetDir == null || targetDir.equals("/")) {
                targetDir = "";
            }
            // Guards the combined path. For example, directory '../x' with name 'a.jpg' normalizes
            // to a location outside CONTENT_PATH and is rejected under the 'directory' key.
            if (!isInsideContentFolder(targetDir + "/" + fileName)) {
                addError("directory", Localization.getString("file_doesnt_exist"));
                return;
            }
            Downloader.addToDownload(url, targetDir + "/" + fileName);
            resultMessage = Localization.getString("file_enqueued_for_download");
            // Clearing params empties the fields that writePage refills through getParam.
            params.clear();
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        String ipAddress = PlatformDependentFactory.getNetworkInfo().getIpAddress();
        sb.append("<i>")
                .append(Localization.getString("upload_new_files_help"))
                .append(" <a href='ftp://")
                .append(ipAddress)
                .append(WebService.getActualFtpPort())
                .append("'>")
                .append("ftp://").append(ipAddress)
                .append(WebService.getActualFtpPort())
                .append("</a>.</i><br><br>")
                .append(Localization.getString("upload_file_to_folder"))
                .append(":<select id='directory'>");
        // This select sits outside every form and carries only an id, so it is not posted with the
        // download form below.
        for (String folder : FileUtils2.listDirectoriesNested(FileConstants.CONTENT_PATH)) {
            sb.append("<option value='").append(folder).append("'>").append(folder);
            sb.append("</option>");
        }
        sb.append("</select><br>")
                .append("<form class='dropzone' id='dropzone' action='/upload_file'></form>")
                .append(getError("file"))
                .append("<br>");

        sb.append("<br><br><h2>")
                .append(Localization.getString("downloading_files"))
                .append("</h2><a class='link' href='javascript:void(0);' onclick='showDownloadLog();'>")
                .append(Localization.getString("downloader_queue_length"))
                .append(": ")
                .append(Downloader.getQueueSize())
                .append("</a><br>")
                .append("<form method='post'><table><tr><td>")
                .append(Localization.getString("file_name"))
                .append(": </td><td>")
                .append("<input name='fileName' type='text' value='")
                .append(getParam("fileName"))
                .append("' class='textbox ")
                .append(hasError("fileName"))
                .append("' style='width:400px'/>")
                .append(getError("fileName"))
                .append("</td></tr><tr><td>")
                .append(Localization.getString("to_folder"))
                .append(":</td><td>").append("<select name='directory'>");
        // Lists the same folders again, this time under the name 'directory' so the choice is
        // posted with the download form.
        for (String folder : FileUtils2.listDirectoriesNested(FileConstants.CONTENT_PATH)) {
            sb.append("<option value='").append(folder).append("'>").append(folder);
            sb.append("</option>");
        }
        sb.append("</select></td></tr>")
                .append("<tr><td>")
                .append(Localization.getString("download_url"))
                .append(": </td><td>")
                .append("<input name='url' type='text' value='")
                .append(getParam("url"))
                .append("' class='textbox ")
                .append(hasError("url"))
                .append("' style='width:400px' placeholder='http://...'/>")
                .append(getError("url"))
                .append("</td></tr></table>")
                .append("<input type='submit' class='button' value='")
                .append(Localization.getString("enqueue_for_download"))
                .append("'/></form><br>");

        // Each extension group is printed on its own line.
        sb.append("<p><b>")
                .append(Localization.getString("supported_files"))
                .append("</b>:<br>")
                .append(join(FileConstants.IMAGE_EXTENSIONS, ", "))
                .append("<br>")
                .append(join(FileConstants.VIDEO_EXTENSIONS, ", "))
                .append("<br>")
                .append(join(FileConstants.EXCEL_EXTENSIONS, ", "))
                .append("<br>")
                .append(join(FileConstants.HTML_EXTENSIONS, ", "))
                .append("<br>")
                .append(join(FileConstants.PDF_EXENTENSIONS, ", "))
                .append("<br>")
                .append(join(FileConstants.ARCHIVE_EXTENSIONS, ", "))
                .append("<br>")
                .append(join(FileConstants.URL_EXTENSIONS, ", "))
                .append("<br>")
                .append(join(FileConstants.TXT_EXTENSIONS, ", "))
                .append("<br>")
                .append(join(FileConstants.AUDIO_EXTENSIONS, ", "))
                .append("<br>")
                .append(join(FileConstants.RSS_EXTENSIONS, ", "))
                .append("</p>");
    }

    /**
     * Strips leading slashes or backslashes and resolves the rest against the absolute, normalized
     * content root, so '/sub/a.jpg' resolves as 'sub/a.jpg'. Normalization collapses '..' segments
     * before startsWith compares path elements. The root itself is rejected, and malformed paths
     * return false.
     */
    private static boolean isInsideContentFolder(String relativePath) {
        try {
            Path base = Paths.get(FileConstants.CONTENT_PATH).toAbsolutePath().normalize();
            Path target = base.resolve(relativePath.replaceFirst("^[/\\\\]+", "")).normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Joins the items in the set's iteration order, with the separator only between items. An
     * empty set gives an empty string, and {jpg, png} iterated in that order gives 'jpg, png'.
     */
    private static String join(Set<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = items.iterator();

        if (iterator.hasNext()) {
            sb.append(iterator.next());
        }
        while (iterator.hasNext()) {
            sb.append(separator);
            sb.append(iterator.next());
        }
        return sb.toString();
    }

}
