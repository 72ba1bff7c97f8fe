/*
 * Builds a browser over the content directory in one of three modes, chosen by request parameters:
 * the files matched by an item's file name filter, an explicit semicolon-separated list of files,
 * or one folder or the whole tree. process fills fileNames and the title. In folder mode it also
 * sets the current and parent folder. writePage turns these into navigation buttons and a sortable
 * table, with one row per name written by appendFileRow. Whether currentDirectory and
 * parentDirectory are set decides which buttons appear, and previewHeight sizes every thumbnail.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.FileFilterUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.MediaUtils;

/**
 * File browser.
 */
public class FilesPage extends AbstractFormPage {

    /**
     * Used both for the modification date column and for the scheduled deletion date.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private final MediaUtils mediaUtils = PlatformDependentFactory.getMediaUtils();

    private List<String> fileNames;
    private Item item;
    private String title;
    /**
     * Thumbnail height in pixels, taken from the size parameter and 120 when that parameter is
     * absent.
     */
    private int previewHeight;

    /**
     * Folder being shown, relative to the content path; it is empty for the full listing and null
     * in item and files modes, and null hides the create folder button.
     */
    private String currentDirectory;
    /**
     * Set only in folder mode; it stays null otherwise, so no back link is written.
     */
    private String parentDirectory;

    public FilesPage(Map<String, String> params) {
        super(NanoHTTPD.Method.GET, params, null);
    }

    @Override
    protected String getPageHeader() {
        return title;
    }

    @Override
    protected void process() {
        // When several parameters are present, item takes precedence over files, and files over
        // directory.
        if (params.containsKey("item")) {
            // Process items page
            try {
                long itemId = Long.parseLong(params.get("item"));
                item = ItemDao.getInstance().get(itemId);
                // Lists files under the content path that match the item's file name used as the
                // filter.
                fileNames = FileFilterUtils.getFileNamesForFilterSorted(new File(FileConstants.CONTENT_PATH), item.getFileName(), null, false);
            } catch (SQLException ex) {
                LOG.error("Can't show items all page", ex);
                addError("_ROOT_", Localization.getString("database_error"));
            }
            // The title combines the item's description with the match count, and
            // Localization.getStringForNumber picks the word for file that suits that count.
            title = new StringBuilder()
                    .append(Localization.getString("list_items_for")).append(" \"").append(item.getDescription()).append("\"")
                    .append(" (").append(fileNames.size()).append(" ").append(Localization.getStringForNumber("file", fileNames.size())).append(")")
                    .toString();
        } else if (params.containsKey("files")) {
            // Show specific files
            fileNames = new ArrayList<>();
            try {
                // Names arrive URL-encoded and separated by semicolons; empty pieces, such as
                // those from doubled or leading semicolons, are skipped.
                String[] files = params.get("files").split(";");
                for (String fileName : files) {
                    if (fileName.length() > 0) {
                        File file = new File(FileConstants.CONTENT_PATH
                                + URLDecoder.decode(fileName, "UTF-8"));
                        // A decoded name is kept only if the file exists and its canonical path
                        // lies inside the content directory; any other name is logged and dropped,
                        // for example one that climbs out with ../.
                        if (file.exists() && isInContentDirectory(file)) {
                            fileNames.add(URLDecoder.decode(fileName, "UTF-8"));
                        } else {
                            LOG.warn("Nonexeisting file received for display on file browser: {}", file.getAbsolutePath());
                        }
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Can't find UTF-8?", ex);
            }
            Collections.sort(fileNames);
            title = fileNames.size() + " " + Localization.getStringForNumber("file", fileNames.size());
        } else {
            // Show one directory or all files
            currentDirectory = params.get("directory");
            // Any directory value that contains a dot is not used as a folder and falls back to
            // the full listing below.
            if (currentDirectory != null && !currentDirectory.isEmpty() && !currentDirectory.contains(".")) {
                fileNames = FileFilterUtils.getFileNamesForFilterSorted(new File(FileConstants.CONTENT_PATH), currentDirectory + "/*", null, true);
                StringBuilder sb = new StringBuilder(Localization.getString("file_browser"));
                sb.append(" - ").append(Localization.getString("folder"))
                        .append(
                                " \"").append(StringEscapeUtils.escapeXml11(currentDirectory))
                        .append("\" (").append(fileNames.size()).append(" ")
                        .append(Localization.getStringForNumber("file", fileNames.size()))
                        .append(")");
                title = sb.toString();

                // The parent is everything before the last slash: a/b/c gives a/b, and a top-level
                // folder gives "", which writePage labels as home.
                parentDirectory = currentDirectory.contains("/")
                        ? currentDirectory.substring(0, currentDirectory.lastIndexOf('/')) : "";
            } else {
                // The full listing uses the unsorted variant, so the names are sorted here.
                fileNames = FileFilterUtils.getFileNamesForFilter(new File(FileConstants.CONTENT_PATH), "*", null, true);
                Collections.sort(fileNames);
                title = new StringBuilder()
                        .append(Localization.getString("file_browser"))
                        .append(" (")
                        .append(fileNames.size()).append(" ")
                        .append(Localization.getStringForNumber("file", fileNames.size()))
                        .append(")")
                        .toString();
                // Set to empty rather than null, so the create folder button still appears and
                // targets the root.
                currentDirectory = "";
            }
        }

        // The size value must be an integer; otherwise Integer.parseInt throws
        // NumberFormatException.
        previewHeight = params.containsKey("size") ? Integer.parseInt(params.get("size")) : 120;
    }

    /**
     * Resolves both paths canonically, which removes .. segments and follows links. The file must
     * then be the base itself or start with the base plus a separator. The separator stops a
     * sibling such as /data/content2 from matching the base /data/content. Any IOException counts
     * as outside.
     */
    private static boolean isInContentDirectory(File file) {
        try {
            String base = new File(FileConstants.CONTENT_PATH).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        // parentDirectory is null outside folder mode, so only folder views get the back button.
        if (parentDirectory != null) {
            sb.append("<a class='button' href='/files?directory=").append(StringEscapeUtils.escapeXml11(parentDirectory)).append("'>&lt; ")
                    .append(parentDirectory.isEmpty() ? Localization.getString("home") : StringEscapeUtils.escapeXml11(parentDirectory))
                    .append("</a>");
        }
        if (currentDirectory != null) {
            sb.append("<span class='button' onclick='createFolder(\"")
                    .append(StringEscapeUtils.escapeXml11(currentDirectory))
                    .append("\");'>")
                    .append(Localization.getString("create_folder"))
                    .append("</span><br>");
        }
        if (!fileNames.isEmpty()) {
            sb.append("<table class='styledTable'><tr>");
            // The sort indexes 0 and 2 match the columns where each row embeds its extension and
            // its raw timestamp as HTML comments.
            sb.append("<th class='sort type' onclick='sortItems(\"type\", 0);'>")
                    .append(Localization.getString("preview"))
                    .append("</th>");
            sb.append("<th class='sort name down' onclick='sortItems(\"name\", 1);'>")
                    .append(Localization.getString("name2"))
                    .append("</th>");
            sb.append("<th class='sort date' onclick='sortItems(\"date\", 2);'>")
                    .append(Localization.getString("last_modification"))
                    .append("</th>");
            sb.append("<th></th><th></th></tr>");
            sb.append("<tbody id='tbody'>");
            // appendFileRow declares IOException because it URL-encodes names; the exception is
            // rethrown here as an unchecked RuntimeException.
            try {
                for (String fileName : fileNames) {
                    appendFileRow(sb, fileName);
                }
            } catch (IOException ex) {
                throw new RuntimeException("Can't find UTF-8?", ex);
            }
            sb.append("</tbody></table>");
        } else {
            sb.append("<i>").append(Localization.getString("no_files")).append("</i>");
        }
    }

    /**
     * Writes one table row with a preview, the display name, the modification date, video info and
     * action links. relativeFileName is resolved against the content path. A directory gets a
     * browse link instead of a thumbnail, and no show or download links.
     */
    public void appendFileRow(StringBuilder sb, String relativeFileName) throws IOException {
        File file = new File(FileConstants.CONTENT_PATH, relativeFileName);
        boolean directory = file.isDirectory();
        
        // Two forms of the name are built: a URL-encoded one for the thumbnail and download URLs,
        // and an XML-escaped one for the JavaScript calls inside attributes.
        String encodedFileName = URLEncoder.encode(relativeFileName, "UTF-8");
        String escapedFileName = StringEscapeUtils.escapeXml11(relativeFileName);
        
        // Directories get an empty extension, so they match none of the media extension sets
        // below.
        String extension = directory ? "" : FileUtils2.getExtension(relativeFileName);

        long lastModification = file.lastModified();
        
        FileData fileData;
        try {
            // A lookup failure is logged and treated like having no file data, so the row still
            // renders, only without a deletion notice.
            fileData = FileDataDao.getInstance().getFileData(relativeFileName);
        } catch (SQLException ex) {
            LOG.warn("Can't get file data for file '" + relativeFileName + "'", ex);
            fileData = null;
        }
        
        // Only the last path segment is shown: a/b/pic.jpg displays as pic.jpg.
        String displayName = relativeFileName.contains("/") 
                ? relativeFileName.substring(relativeFileName.lastIndexOf('/') + 1
        ) : relativeFileName;
        // The extension is written as an HTML comment at the start of the preview cell, ahead of
        // the visible content.
        sb.append("<tr><td style='position:relative'><!--").append(extension).append("-->");
        if (directory) {
            sb.append("<a href='/files?directory=")
                    .append(relativeFileName)
                    .append("'>")
                    .append(Localization.getString("folder_browse_files"))
                    .append("</a>");
        } else if (FileConstants.IMAGE_EXTENSIONS.contains(extension) || FileConstants.VIDEO_EXTENSIONS.contains(extension)
                || FileConstants.PDF_EXENTENSIONS.contains(extension)) {
            // The thumbnail height is previewHeight and its width is capped at twice that, so 120
            // gives a max-width of 240px; the same size is passed to /thumb.
            sb.append("<img src='/thumb/")
                    .append(encodedFileName).append("?size=").append(previewHeight)
                    .append("' class='item' style='height:").append(previewHeight).append("px")
                    .append("; max-width:").append(previewHeight * 2).append("px'")
                    .append("/>");
        }
        // The raw millisecond timestamp is written as an HTML comment just before the formatted
        // date.
        sb.append("</td><td>").append(displayName).append("</td><td><!--")
                .append(lastModification).append("-->")
                .append(dateFormat.format(new Date(lastModification)))
                .append("</td><td>");
        // Only videos get the extra media details, which mediaUtils appends straight into the
        // builder.
        if (FileConstants.VIDEO_EXTENSIONS.contains(extension)) {
            mediaUtils.formatVideoInfo(relativeFileName, sb);
        }
        sb.append("</td>")
                .append("<td>");
        // The deletion notice appears only when file data exists and has a deletion date.
        if (fileData != null && fileData.getDeleteWhen() != null) {
            sb.append(Localization.getString("file_will_be_deleted")).append(" ")
                    .append(dateFormat.format(fileData.getDeleteWhen())).append("<br>");
        }
        sb.append("<a href='javascript:void(0)' class='link' onclick='modifyItem(\"")
                .append(escapedFileName)
                .append("\", this);'>")
                .append(Localization.getString("edit"))
                .append("</a>");
        // The show and download links are written for files only; the download link points at
        // /slideshow/ plus the encoded name.
        if (!directory) {
            sb.append("<br><a href='javascript:void(0)' class='link' onclick='showFile(\"")
                    .append(escapedFileName)
                    .append("\");'>")
                    .append(Localization.getString("show_file"))
                    .append("</a><br><a class='link' href='/slideshow/")
                    .append(encodedFileName)
                    .append("' download>")
                    .append(Localization.getString("download_file"))
                    .append("</a>");
        }
        sb.append("</td></tr>");
    }
    
}
