/*
 * Form page for listing, deleting and uploading files in FONT_PATH. On POST, process first handles
 * a "delete" request and then a multipart "font" upload. Fonts are reloaded after a delete attempt
 * whose name passed the first check, and after a successful upload. writePage lists the folder.
 * Each row has its own delete form whose hidden value is the URL-encoded file name, which process
 * decodes again. A multipart upload form follows the list.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.FileUtils2;

public class FontsFormPage extends AbstractFormPage {

    public FontsFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("fonts");
    }

    @Override
    protected void process() {
        // Delete
        if (isPost()) {
            String fontToDelete = params.get("delete");
            // Empty names and any name containing ".." are rejected before decoding. The decoded
            // name is then checked again by canonical path.
            if (fontToDelete != null && !fontToDelete.isEmpty() && !fontToDelete.contains("..")) {
                try {
                    File fontFolder = new File(FileConstants.FONT_PATH);
                    // The URL decoding reverses appendFileRow's URLEncoder.encode, e.g. "My
                    // Font.ttf" is sent as "My+Font.ttf" and decodes back to "My Font.ttf".
                    File toDelete = new File(fontFolder, URLDecoder.decode(fontToDelete, "UTF-8"));
                    if (!isInsideFolder(fontFolder, toDelete)) {
                        LOG.warn("Can't delete font '{}'", toDelete.getAbsolutePath());
                    } else {
                        LOG.debug("Deleting font '{}'", toDelete.getAbsolutePath());
                        // File.delete reports failure only by returning false. This is logged and
                        // no error is shown to the user.
                        if (!toDelete.delete()) {
                            LOG.warn("Can't delete font '{}'", toDelete.getAbsolutePath());
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform is required to support UTF-8, so this branch is not
                    // expected to run.
                    throw new RuntimeException("Doesn't know UTF-8?", e);
                } catch (IOException e) {
                    LOG.warn("Can't delete font '{}'", fontToDelete, e);
                }
                // Fonts are reloaded even when the deletion was refused or failed.
                PlatformDependentFactory.reloadFonts();
            }

            // Add
            String newFontTemp = files.get("font");
            // In NanoHTTPD's parsed body, the files map holds the temporary path of the upload,
            // while the params entry with the same key holds the uploaded file name.
            if (newFontTemp != null && !newFontTemp.isEmpty()) {
                // The stored name comes from the uploaded file name after
                // FileUtils2.makeUniformString.
                File newFile = new File(FileConstants.FONT_PATH, FileUtils2.makeUniformString(params.get("font")));
                try {
                    // Commons IO moveFile throws when the target already exists or the move fails.
                    // The upload is then reported as an error on the "font" field and fonts are
                    // not reloaded.
                    FileUtils.moveFile(new File(newFontTemp), newFile);
                    LOG.debug("Created font '{}'", newFile.getAbsolutePath());
                    PlatformDependentFactory.reloadFonts();
                } catch (IOException e) {
                    LOG.warn("Can't add new font", e);
                    addError("font", Localization.getString("font_add_failed"));
                }
            }
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<i>");
        sb.append(Localization.getString("fonts_info"));
        sb.append("</i>");

        // Fonts in folder
        sb.append("<h3>");
        sb.append(Localization.getString("fonts_list"));
        sb.append("</h3><table border='0'>");
        // File.list returns null when the folder is missing or cannot be read. This is treated the
        // same as an empty folder.
        String[] fonts = new File(FileConstants.FONT_PATH).list();
        if (fonts == null || fonts.length == 0) {
            sb.append("<p>").append(Localization.getString("fonts_list_empty")).append("</p>");
        } else {
            try {
                for (String font : fonts) {
                    appendFileRow(sb, font);
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Doesn't know UTF-8?", e);
            }
        }
        sb.append("</table>");

        sb.append("<h3>");
        sb.append(Localization.getString("font_upload"));
        sb.append("</h3><form method='post' action='/fonts' enctype='multipart/form-data'><table>");
        // The type argument also carries an accept attribute, so the file picker offers .ttf and
        // .otf files.
        writeFormTableLine(sb, "font", "file' accept='.ttf,.otf", Localization.getString("font_file"));
        sb.append("</table>");
        sb.append("<input type='submit' class='button' value='").append(Localization.getString("upload")).append("'>");
        sb.append("</form><br><br>");
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so that a base of /fonts does not match /fonts2/x.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * The name is HTML-escaped where it is displayed and URL-encoded in the hidden delete field,
     * so process can decode the exact file name.
     */
    private void appendFileRow(StringBuilder sb, String font) throws UnsupportedEncodingException {
        sb.append("<tr><td>")
                .append(escapeHTML(font))
                .append("</td>")
                .append("<td>")
                .append("<form method='post' action='/fonts'>")
                .append("<input type='hidden' name='delete' value='")
                .append(URLEncoder.encode(font, "UTF-8"))
                .append("'/><input type='submit' class='link' value='")
                .append(Localization.getString("delete"))
                .append("'/></form>")
                .append("</td></tr>");
    }
}
