/*
 * Routes requests from the slideshow's web administration to page objects, inline HTML builders,
 * direct actions and file downloads, and hands anything unmatched to a subclass through
 * getResponseInternal. getResponse first stores the request's params and session in fields, then
 * tries a table of URI matches gated by the user's role, then method-specific GET and POST
 * actions. Most handlers yield an HTML string that createResponse either wraps in the HTML
 * template or, when it starts with "redirect:", turns into a 303 redirect. Callbacks, AJAX calls,
 * uploads and downloads build their NanoHTTPD response directly. The private helpers that read
 * params or session depend on getResponse having set those fields first.
 */
package sk.dorvedor.slideshow.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.mina.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.communication.TunnelHttpServer;
import sk.dorvedor.slideshow.config.BackupService;
import sk.dorvedor.slideshow.config.ConfigurationException;
import sk.dorvedor.slideshow.csv.UploadFileChecker;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.downloader.Downloader;
import sk.dorvedor.slideshow.downloader.DropboxGrabber;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.downloader.GoogleDriveGrabber;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.http.page.AbstractTemplatePage;
import sk.dorvedor.slideshow.http.page.AudioPlaylistSchedulePage;
import sk.dorvedor.slideshow.http.page.BackupPage;
import sk.dorvedor.slideshow.http.page.CommunicationPage;
import sk.dorvedor.slideshow.http.page.DatabaseFormPage;
import sk.dorvedor.slideshow.http.page.FileManagerPage;
import sk.dorvedor.slideshow.http.page.FontsFormPage;
import sk.dorvedor.slideshow.http.page.GrabberFormPage;
import sk.dorvedor.slideshow.http.page.ItemsPage;
import sk.dorvedor.slideshow.http.page.LogPage;
import sk.dorvedor.slideshow.http.page.PasswordFormPage;
import sk.dorvedor.slideshow.http.page.PlaylistContentFormPage;
import sk.dorvedor.slideshow.http.page.PlaylistFormPage;
import sk.dorvedor.slideshow.http.page.PlaylistSchedulePage;
import sk.dorvedor.slideshow.http.page.PlaylistsPage;
import sk.dorvedor.slideshow.http.page.RssServerPage;
import sk.dorvedor.slideshow.http.page.SampleScreenLayoutPage;
import sk.dorvedor.slideshow.http.page.ScreenLayoutFormPage;
import sk.dorvedor.slideshow.http.page.ScreenLayoutPage;
import sk.dorvedor.slideshow.http.page.ScreenLayoutSchedulePage;
import sk.dorvedor.slideshow.http.page.ScreenSaverPage;
import sk.dorvedor.slideshow.http.page.SettingsFormPage;
import sk.dorvedor.slideshow.http.page.ShellFormPage;
import sk.dorvedor.slideshow.http.page.TriggersFormPage;
import sk.dorvedor.slideshow.http.page.UploadFormPage;
import sk.dorvedor.slideshow.http.page.UserFormPage;
import sk.dorvedor.slideshow.http.page.UsersPage;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.osc.OscService;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.SingleItemPlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * Process requests.
 */
public abstract class Responder {

    /**
     * Shared with subclasses, so their log lines are also attributed to Responder.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(Responder.class);

    /**
     * Session of the request currently being handled; assigned at the start of getResponse and
     * read by the protected createResponse to get the request headers.
     */
    protected NanoHTTPD.IHTTPSession session;

    /**
     * Query or form parameters of the current request; overwritten on every getResponse call and
     * read by the private helpers instead of being passed to them.
     */
    protected Map<String, String> params;

    /**
     * Role checks on this user (isAdmin for the strictest routes, isNotUser for editing routes)
     * decide which routes getResponse will match.
     */
    protected final AccessUser user;

    /**
     * Passed through to HtmlTemplate for every templated page.
     */
    protected final boolean isLocalhost;

    /**
     * Builds the reboot page with two buttons that call the client-side functions reload() and
     * reboot(), each followed by an explanatory note.
     */
    private String getReboot() {
        String form;
        StringBuilder sb = new StringBuilder();
        sb.append("<h2>");
        sb.append(Localization.getString("reboot"));
        sb.append("</h2>");

        sb.append(Localization.getString("reload_question")).append(" <span class='button' onclick='reload();'>");
        sb.append(Localization.getString("reload"));
        sb.append("</span><br><i>");
        sb.append(Localization.getString("reload_info"));
        sb.append("</i><br><br>");

        // The warning is added only when Shell reports that root is not enabled; the reboot button
        // is shown either way.
        if (!Shell.isRootEnabled()) {
            sb.append("<div class='infoBubble'>").append(Localization.getString("not_rooted_warning")).append("</div><br>");
        }

        sb.append(Localization.getString("reboot_question")).append(" <span class='button' onclick='reboot();'>");
        sb.append(Localization.getString("reboot_device"));
        sb.append("</span><br><i>");
        sb.append(Localization.getString("reboot_info"));
        sb.append("</i>");
        form = sb.toString();
        return form;
    }

    /**
     * Walks the tree depth-first and adds each regular file under an entry name made of path plus
     * the file name, so with path "" a file img/a.jpg below the root becomes the entry
     * "img/a.jpg". Directories get no entry of their own, so empty directories are not stored.
     * When listFiles returns null nothing is added, and children that are neither files nor
     * directories are skipped.
     */
    private static void zipFolder(File file, String path, ZipOutputStream stream) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    zipFolder(child, new StringBuilder(path).append(child.getName()).append("/").toString(), stream);
                } else if (child.isFile()) {
                    ZipEntry entry = new ZipEntry(new StringBuilder(path).append(child.getName()).toString());
                    // Keeps the file's modification time in the archive instead of the time of the
                    // backup.
                    entry.setTime(child.lastModified());
                    stream.putNextEntry(entry);

                    // Only the file stream is closed here; the zip stream stays open for the next
                    // entry, and putNextEntry closes the previous entry.
                    try (FileInputStream fis = new FileInputStream(child)) {
                        IOUtils.copy(fis, stream);
                    }
                }
            }
        }
    }

    /**
     * Role and origin are fixed per instance, while session and params change with each request.
     */
    public Responder(AccessUser user, boolean isLocalhost) {
        this.user = user;
        this.isLocalhost = isLocalhost;
    }

    /**
     * Starts a tunnel server for the device named by deviceMid and sends the browser to it. Any
     * exception yields an error bubble instead; the log line carries only the device id, not the
     * exception.
     */
    private String communicationTunnel() {
        String form;
        try {
            int port = TunnelHttpServer.startServer(params.get("deviceMid"));
            form = "redirect:http://" + PlatformDependentFactory.getNetworkInfo().getIpAddress() + ":" + port;
        } catch (Exception e) {
            LOG.error("Can't start HTTP tunnel to {}", params.get("deviceMid"));
            form = "<div class='errorBubble'>Tunnel couldn't be created, please check the logs</div>";
        }
        return form;
    }

    /**
     * Create response.
     *
     * @param page to send
     * @param user related to this page
     * @param isLocalhost true if user logged via localhost
     * @param headers Headers of original request
     * @return response with templated content
     */
    public static NanoHTTPD.Response createResponse(String page, AccessUser user, boolean isLocalhost, Map<String, String> headers) {
        // Handlers ask for a redirect by returning "redirect:" plus a target;
        // "redirect:/playlists" becomes a 303 with location "/playlists" and an empty body.
        if (page.startsWith("redirect:")) {
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.REDIRECT_SEE_OTHER, "text/plain", "");
            response.addHeader("location", page.substring("redirect:".length()));
            return response;
        } else {
            // A missing "tunneled" header gives parseBoolean(null), which is false; only the text
            // "true", in any case, gives true.
            HtmlTemplate template = new HtmlTemplate(
                    user,
                    isLocalhost,
                    Boolean.parseBoolean(headers.get("tunneled"))
            );
            String content = template.process(page);
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", content);
        }
    }

    /**
     * Deletes the layout only when it has no schedule entries and is not the currently shown
     * layout; otherwise nothing is deleted and no message is shown. Either way the browser is
     * redirected to the layout list. With no current layout, currentLayoutId is null and equals
     * never matches.
     */
    private String deleteScreenLayout(Integer layoutId) throws SQLException {
        ScreenLayoutWrapper currentLayout = CurrentScreenLayoutResolver.getCurrentLayout();
        Integer currentLayoutId = currentLayout != null ? currentLayout.getId() : null;

        if (ScreenLayoutScheduleDao.getInstance().getAllForLayout(layoutId).isEmpty() && !layoutId.equals(currentLayoutId)) {
            ScreenLayoutDao.getInstance().delete(layoutId.intValue());
        }
        return "redirect:/screen_layout";
    }

    /**
     * With media_files=true it streams a zip of configuration.xml plus the whole content folder;
     * otherwise it returns only the XML as a download. Any other value, or a missing one, selects
     * the XML-only branch.
     */
    private NanoHTTPD.Response downloadBackup(Map<String, String> params) throws IOException, ConfigurationException {
        if (Boolean.parseBoolean(params.get("media_files"))) {
            // The archive is built fully on disk before sending; deleteOnExit is a fallback in
            // case the response stream is never closed.
            File temp = File.createTempFile("slideshow-backup", ".zip");
            temp.deleteOnExit();
            try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(temp))) {
                ZipEntry entry = new ZipEntry("configuration.xml");
                stream.putNextEntry(entry);
                stream.setMethod(ZipOutputStream.DEFLATED);
                // The configuration goes in first as configuration.xml, and the content files
                // follow under paths relative to the content root.
                stream.write(BackupService.exportToXml(params, params.get("description")));
                zipFolder(new File(FileConstants.CONTENT_PATH), "", stream);
            }

            // The temporary file is deleted when the response closes its stream
            NanoHTTPD.Response response = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "application/zip", new FileInputStream(temp) {
                // deleteQuietly swallows any failure to delete, so closing the stream never throws
                // because of the temp file.
                @Override
                public void close() throws IOException {
                    super.close();
                    FileUtils.deleteQuietly(temp);
                }
            });
            response.addHeader("Content-Disposition", "attachment; filename=\"slideshow-config-files-backup.zip\"");
            return response;
        } else {
            // The exported XML bytes are decoded as UTF-8 so they can be sent as a fixed-length
            // text response.
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                    "text/xml",
                    new String(BackupService.exportToXml(params, params.get("description")), StandardCharsets.UTF_8)
            );
            response.addHeader("Content-Disposition", "attachment; filename=\"slideshow-config-backup.xml\"");
            return response;
        }
    }

    /**
     * Hands every request parameter to DropboxGrabber and returns a complete standalone HTML
     * document, which is why getResponse sends it without the template. The localized text takes
     * the service name through its %s placeholder.
     */
    private String dropboxCallback() {
        String page;
        LOG.debug("Received response for Dropbox callback");
        DropboxGrabber.notifyCode(params);
        page = "<html><head><meta charset='utf-8'></head><body><center><b style='font-size: 2em;'>" +
                String.format(Localization.getString("cloud_grabber_login_success_screen"), "Dropbox") + "</b></center></body></html>";
        return page;
    }

    /**
     * Picks the target thread: no panelId and no panelName gives the main thread, a name alone
     * looks the panel up by name, panelId "audio" in any case gives the audio thread, and any
     * other id is parsed as an int, so panelId=3 calls getItemThread(3). A non-numeric id throws
     * NumberFormatException; a lookup may return null, which showFile handles.
     */
    private ItemThread getItemThreadForPanel() {
        String id = params.get("panelId");
        String name = params.get("panelName");
        ItemThread itemThread;
        if (id == null || id.isEmpty()) {
            if (name == null || name.isEmpty()) {
                itemThread = PlatformDependentFactory.getMainItemThread();
            } else {
                itemThread = PlatformDependentFactory.getItemThread(name);
            }
        } else if (id.equalsIgnoreCase("audio")) {
            itemThread = PlatformDependentFactory.getAudioItemThread();
        } else {
            itemThread = PlatformDependentFactory.getItemThread(Integer.parseInt(id));
        }
        return itemThread;
    }

    /**
     * The timestamp query value makes each load a new URL so the browser does not reuse a cached
     * image; clicking the image reloads it with a fresh timestamp.
     */
    private String getScreenshot() {
        String form;
        form = "<h2>Screenshot</h2>"
                + "<i>" + Localization.getString("screenshot_help") + "</i>"
                + "<br><br>"
                + "<img src='/screenshot.jpg?t=" + new Date().getTime() + "' alt='"
                + Localization.getString("screenshot_loading") + "' class='screenshot' "
                + "onclick='this.src=\"/screenshot.jpg?t=\" + new Date().getTime();'"
                + "/>";
        return form;
    }

    /**
     * The counters table itself comes from ItemCounter; this only adds the heading and help text.
     */
    private String getStatistics() {
        return "<h2>" + Localization.getString("statistics") + "</h2>"
                + "<p><i>" + Localization.getString("statistics_help") + "</i></p>"
                + ItemCounter.getHTML();
    }

    /**
     * Snapshots the stacks of all live threads at the moment of the call; order follows the map's
     * iteration and is not sorted. Lowercasing with Locale.US turns TIMED_WAITING into
     * "timed_waiting" whatever the default locale is.
     */
    public static String getThreads() {
        StringBuilder sb = new StringBuilder();
        sb.append("<h2>");
        sb.append(Localization.getString("threads"));
        sb.append("</h2>");
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread thread = t.getKey();
            sb.append("<b>");
            sb.append(Localization.getString("thread"));
            sb.append(" ");
            sb.append(thread.getName());
            sb.append(" (state: ");
            sb.append(thread.getState().toString().toLowerCase(Locale.US));
            sb.append(thread.isDaemon() ? ", daemon" : "");
            sb.append(thread.isInterrupted() ? ", interrupted" : "");
            sb.append(")</b><div style='font-family: monospace;'>");

            for (StackTraceElement element : t.getValue()) {
                sb.append(element);
                sb.append("<br>");
            }
            sb.append("</div><br>");
        }
        return sb.toString();
    }

    /**
     * Passes both the error and code parameters to GoogleDriveGrabber, and like the Dropbox
     * callback returns a full HTML document sent without the template.
     */
    private String googleDriveCallback() {
        String page;
        String error = params.get("error");
        String code = params.get("code");
        LOG.debug("Received response for Google Drive callback, error={}", error);
        GoogleDriveGrabber.notifyCode(error, code);
        page = "<html><head><meta charset='utf-8'></head><body><center><b style='font-size: 2em;'>" +
                String.format(Localization.getString("cloud_grabber_login_success_screen"), "Google Drive") + "</b></center></body></html>";
        return page;
    }

    /**
     * The inline style hides the page's AJAX loading indicator, and the script calls checkOscLast
     * once on load and then every 1000 ms to fill the table.
     */
    private String oscStatus() {
        String form;
        boolean started = OscService.getInstance().isStarted();
        form = "<style>#ajaxLoading {visibility: hidden}</style>"
                + "<h2>Open Sound Control (OSC)</h2>"
                + "<p><b>Status:</b> " + (started ? "<span style='color:#070'>Started</span>" : "<span style='color:#700'>Not started") + "</p>"
                + "<h3>Last messages</h3>"
                + "<p><i>Below is a list of messages received through Open Sound Control interface, the list if refreshed automatically. Burst messages are not recorded here, maximum one message per second.</i></p>"
                + "<table id='oscMessages' class='styledTable'><thead><tr><th>Time</th><th>Address</th><th>Arguments</th></tr></thead><tbody></tbody></table>"
                + "<script>$(function() { checkOscLast(); window.setInterval(checkOscLast, 1000); });</script>";
        return form;
    }

    /**
     * Handles an AJAX upload and answers in plain text: 400 for missing input, a rejected path, an
     * existing file or an unsupported extension, 500 for I/O errors, and "OK" on success.
     */
    private NanoHTTPD.Response processFileUpload(Map<String, String> files, Map<String, String> params) {
        NanoHTTPD.Response response;
        String filename = params.get("encFilename");
        String dir = params.get("directory");
        // A missing directory parameter means the content root.
        if (dir == null) {
            dir = "";
        }

        // The "file" entry holds NanoHTTPD's temporary path of the uploaded data; encFilename must
        // also be present and non-empty.
        if (!files.containsKey("file") || filename == null || filename.isEmpty()) {
            response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "Missing file");
        } else {
            try {
                // After URL decoding, any directory containing a dot is replaced by the content
                // root, so "photos/summer" is kept but "a.b" or "../x" becomes "".
                dir = URLDecoder.decode(dir, "UTF-8");
                if (dir.contains(".")) {
                    dir = "";
                }
                filename = URLDecoder.decode(filename, "UTF-8");
                // The extension is taken from the already encoded name, so the type check sees the
                // same name that will be written.
                filename = FileUtils2.encodeFileName(filename);
                String extension = FileUtils2.getExtension(filename);

                // When the user setting allows unsupported types, the extension list is not
                // consulted at all.
                if (UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean() || FileConstants.ALL_EXTENSIONS.contains(extension)) {
                    // dir is appended to CONTENT_PATH by plain string concatenation, with no
                    // separator inserted between them.
                    File targetFile = new File(FileConstants.CONTENT_PATH + dir, filename);
                    // The canonical-path check runs before the existence check, so a path outside
                    // the content folder is rejected whether or not it exists.
                    if (!isInsideContentFolder(targetFile)) {
                        response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "Invalid file path");
                    } else if (targetFile.exists()) {
                        response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", Localization.getString("file_rename_duplicate"));
                    } else {
                        // Archives are unpacked into the target's parent directory instead of
                        // being stored, so targetFile itself is never created; the duplicate check
                        // above applies only to the archive's own name.
                        if (FileConstants.ARCHIVE_EXTENSIONS.contains(extension)) {
                            ZipUtils.unpack(new File(files.get("file")), targetFile.getParentFile());
                        } else {
                            // Moves the temporary upload into place, then passes the stored file
                            // and its encoded name to UploadFileChecker.
                            FileUtils.moveFile(new File(files.get("file")), targetFile);
                            UploadFileChecker.checkFileName(targetFile, filename);
                        }
                        response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "OK");
                    }
                } else {
                    response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain",
                        Localization.getString("unsupported_extension"));
                }

            } catch (IOException e) {
                // Reached for IOExceptions from decoding, path resolution, moving or unpacking;
                // the client gets the exception text with status 500.
                LOG.warn("Can't move uploaded file '{}' to '{}'", files.get("file"), filename, e);
                response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
            }
        }
        return response;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended before startsWith so a sibling folder does not count: with base
     * /data/content, the target /data/content2/x fails because it does not start with
     * "/data/content/".
     */
    private static boolean isInsideContentFolder(File file) throws IOException {
        String base = new File(FileConstants.CONTENT_PATH).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * The returned message is the failure text; it only reaches the client if
     * PlatformDependentFactory.reboot returns.
     */
    public static String rebootOk() {
        String form;
        PlatformDependentFactory.reboot();
        form = "<div class='errorBubble'>" + Localization.getString("reboot_unsuccess") + " </div>";
        return form;
    }

    /**
     * As with rebootOk, the text reports failure and is only sent if reloadApp returns.
     */
    private static String reloadOk() {
        String form;
        LOG.info("Reloading application");
        PlatformDependentFactory.reloadApp();
        form = "<div class='errorBubble'>" + Localization.getString("reload_unsuccess") + " </div>";
        return form;
    }

    /**
     * Downloads provisioning.zip again from the configured provisioning URL; any failed file count
     * above zero yields the error message, otherwise a notice that provisioning was triggered.
     */
    private String repeatProvisioning() {
        String url = FileGrabber.getProvisioningUrl();
        LOG.info("Repeating provisioning from URL {}", url);
        if (FileGrabber.downloadHttp("provisioning.zip", url, false, null).getFilesFailed() > 0) {
            return "<div class='errorBubble'>Provisioning couldn't be repeated, please check the logs</div>";
        } else {
            return "<div class='errorBubble'>Provisioning was triggered, please check the logs for details</div>";
        }
    }

    /**
     * Replaces the chosen panel's current playlist with a one-item playlist showing the given file
     * for the given length. A missing or non-numeric length throws NumberFormatException before
     * the playlist is touched.
     */
    private String showFile() {
        String form;
        ItemThread itemThread = getItemThreadForPanel();
        if (itemThread == null) {
            form = "<div class='errorBubble'>Requested panel was not found</div>";
        } else {
            CurrentPlaylistResolver playlistResolver = itemThread.getCurrentPlaylistResolver();
            int length = Integer.parseInt(params.get("length"));
            String filename = params.get("file");

            Item item = new Item(null, filename, ItemType.RANDOM, filename);
            playlistResolver.setPlaylist(new SingleItemPlaylistWrapper(item, length, MusicType.VIDEO));
            form = "<div class='okBubble'>" + Localization.getString("show_file_success") + "</div>";
        }
        return form;
    }

    /**
     * audio=true toggles the audio thread; any other value, or none, toggles the main thread.
     */
    private String togglePlayPause() {
        String form;
        ItemThread itemThread;
        if (Boolean.parseBoolean(params.get("audio"))) {
            itemThread = PlatformDependentFactory.getAudioItemThread();
        } else {
            itemThread = PlatformDependentFactory.getMainItemThread();
        }
        itemThread.pauseOrResume();

        // Read after the toggle, so the label shows the new state: a playing thread becomes paused
        // and the text reads "paused".
        boolean isCurrentlyPaused = itemThread.isPaused();
        form = Localization.getString(isCurrentlyPaused ? "paused" : "playing") +
                "<br>&#9199;";
        return form;
    }

    /**
     * Create response.
     *
     * @param page to send
     * @param user related to this page
     * @param isLocalhost true if user logged via localhost
     * @return response with templated content
     */
    protected NanoHTTPD.Response createResponse(String page, AccessUser user, boolean isLocalhost) {
        // Uses the headers of the request stored by getResponse, so it needs session to be set.
        return createResponse(page, user, isLocalhost, session.getHeaders());
    }

    /**
     * Resolves a request in three stages: the URI-to-page table, then GET or POST actions, then
     * getResponseInternal. A route whose role check fails is treated as not matched and falls
     * through, so a non-admin asking for /database ends up in getResponseInternal.
     */
    public NanoHTTPD.Response getResponse(NanoHTTPD.IHTTPSession session, String uri, NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) throws IOException, InterruptedException, SQLException, JSONException, ConfigurationException {
        // Both fields must be set before any page or helper runs, because the helpers and the
        // protected createResponse read them.
        this.params = params;
        this.session = session;
        String page = null;

        // First try the known pages
        AbstractFormPage form = null;
        AbstractTemplatePage templatePage = null;
        // Routes without a role condition (/upload, /playlists, /rss, /screen_layout,
        // /file_manager) are matched for any user; the page classes then receive method and params
        // to handle both display and submission.
        if (uri.equals("/upload")) {
            form = new UploadFormPage(method, params, files);
        } else if (uri.equals("/database") && user.isAdmin()) {
            form = new DatabaseFormPage(method, params);
        } else if (uri.equals("/shell") && user.isAdmin()) {
            form = new ShellFormPage(method, params);
        } else if (uri.equals("/password") && user.isNotUser()) {
            form = new PasswordFormPage(method, params, user);
        } else if (uri.equals("/users/edit") && user.isAdmin()) {
            form = new UserFormPage(method, params, user);
        } else if (uri.equals("/settings") && user.isAdmin()
                || uri.equals("/certificate") && user.isAdmin()) {
            form = new SettingsFormPage(method, params, files);
        } else if (uri.equals("/playlists")) {
            form = new PlaylistsPage(user, params);
        } else if (uri.equals("/playlists/edit") && user.isNotUser()) {
            form = new PlaylistFormPage(method, params);
        } else if (uri.equals("/playlist") && user.isNotUser()) {
            form = new PlaylistContentFormPage(method, params);
        } else if (uri.equals("/playlists/audio/schedule") && user.isAdmin()) {
            templatePage = new AudioPlaylistSchedulePage(method, params);
        } else if (uri.equals("/items") && user.isNotUser()) {
            form = new ItemsPage(user);
        } else if (uri.equals("/backup") && user.isAdmin()) {
            form = new BackupPage(method, params, files);
        } else if (uri.equals("/rss")) {
            form = new RssServerPage(method, params);
        } else if (uri.equals("/screen_layout")) {
            form = new ScreenLayoutPage(user, params);
        } else if (uri.equals("/screen_layout/edit") && user.isAdmin()) {
            templatePage = new ScreenLayoutFormPage(method, params);
        } else if (uri.equals("/screen_layout/panel/schedule") && user.isAdmin()) {
            templatePage = new PlaylistSchedulePage(method, params);
        } else if (uri.equals("/screen_layout/schedule") && user.isAdmin()) {
            templatePage = new ScreenLayoutSchedulePage(method, params);
        } else if (uri.equals("/screen_layout/sample") && user.isAdmin()) {
            form = new SampleScreenLayoutPage(method, params);
        } else if (uri.equals("/screen_layout/screensaver") && user.isAdmin()) {
            templatePage = new ScreenSaverPage(method, params);
        } else if (uri.equals("/grabber") && user.isAdmin()) {
            templatePage = new GrabberFormPage(method, params);
        } else if (uri.equals("/file_manager")) {
            form = new FileManagerPage();
        } else if (uri.equals("/fonts") && user.isAdmin()) {
            form = new FontsFormPage(method, params, files);
        } else if (uri.equals("/users") && user.isAdmin()) {
            templatePage = new UsersPage(method, params);
        } else if (uri.equals("/log") && user.isAdmin()) {
            form = new LogPage(method, params);
        } else if (uri.equals("/communication") && user.isAdmin()) {
            // CommunicationPage gets the raw multi-valued parameters from the session and produces
            // the page string directly instead of going through form or templatePage.
            CommunicationPage comPage = new CommunicationPage(method, params, session.getParameters());
            page = comPage.getPage();
        } else if (uri.equals("/triggers") && user.isAdmin()) {
            templatePage = new TriggersFormPage(method, params);
        }

        // Each branch sets at most one of form, templatePage or page, so only one of these
        // assignments applies per request.
        if (form != null) {
            page = form.getPage();
        }
        if (templatePage != null) {
            page = templatePage.getPage();
        }
        // A page produced by the table is sent at once, templated or as a redirect, and the later
        // stages are skipped.
        if (page != null) {
            return createResponse(page, user, isLocalhost);
        }

        if (method == NanoHTTPD.Method.GET) {
            if (uri.equals("/screenshot")) {
                page = getScreenshot();
            } else if (uri.startsWith("/reboot") && user.isNotUser()) {
                page = getReboot();
            } else if (uri.equals("/statistic")) {
                page = getStatistics();
            } else if (uri.equals("/threads") && user.isAdmin()) {
                page = getThreads();
            } else if (uri.equals("/playlist/delete") && user.isNotUser()) {
                // The playlist id comes straight from the parameter; a missing or non-numeric
                // value throws NumberFormatException to the caller.
                PlaylistDao.getInstance().delete(Long.parseLong(params.get("playlist")));
                page = "redirect:/playlists";
            } else if (uri.equals("/screen_layout/delete") && user.isNotUser()) {
                // The layout list page is shown afterwards whether or not the delete happened.
                page = deleteScreenLayout(Integer.parseInt(params.get("screen_layout")));
            } else if (uri.equals("/item/delete") && user.isNotUser()) {
                ItemDao.getInstance().delete(Long.parseLong(params.get("item")));
                page = "redirect:/items";
            } else if (uri.equals("/public/callback/google_drive")) {
                // Both cloud callbacks return full HTML documents, so they bypass createResponse
                // and the template.
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", googleDriveCallback());
            } else if (uri.equals("/public/callback/dropbox")) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", dropboxCallback());
            } else if (uri.equals("/ajax/downloader")) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", Downloader.getLogs());
            } else if (uri.equals("/ajax/reboot") && user.isNotUser()) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", rebootOk());
            } else if (uri.equals("/ajax/reload") && user.isNotUser()) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", reloadOk());
            } else if (uri.equals("/ajax/showfile") && user.isAdmin()) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", showFile());
            } else if (uri.equals("/backup/configuration.xsd")) {
                // The schema is streamed from the classpath; getResourceAsStream returns null if
                // the resource is not found.
                InputStream schemaStream = Responder.class.getClassLoader().getResourceAsStream("configuration.xsd");
                return NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "text/xml", schemaStream);
            } else if (uri.equals("/osc/status")) {
                page = oscStatus();
            } else if (uri.equals("/communication/screenshot")) {
                // Asks the remote device for a screenshot; its JSON reply carries Base64 image
                // data in "data", which is decoded into JPEG bytes. A null reply gives status 500
                // with the body "error".
                String json = CommunicationService.sendCommandWithResponse(params.get("deviceMid"), "screenshot", Collections.emptyMap());
                if (json != null) {
                    byte[] data = Base64.decodeBase64(new JSONObject(json).getString("data").getBytes(StandardCharsets.UTF_8));
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/jpeg", new ByteArrayInputStream(data), data.length);
                }
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/html", "error");
            }
        } else if (method == NanoHTTPD.Method.POST) {
            // Checked before the other POST routes and with no role condition, so any logged-in
            // user can toggle playback.
            if (uri.equals("/ajax/togglePlayPause")) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", togglePlayPause());
            }

            if (uri.equals("/upload_file")) {
                return processFileUpload(files, params);
            } else if (uri.equals("/communication/tunnel") && user.isAdmin()) {
                page = communicationTunnel();
            } else if (uri.equals("/backup/download") && user.isAdmin()) {
                // Returns its own download response, file or zip, instead of a page string.
                return downloadBackup(params);
            } else if (uri.equals("/ajax/provisioning") && user.isAdmin()) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", repeatProvisioning());
            }
        }

        // Pages from the GET and POST stages go through the same templating or redirect step as
        // the table pages; if none matched, the request falls to getResponseInternal.
        if (page != null) {
            return createResponse(page, user, isLocalhost);
        }

        // Nothing known found
        return getResponseInternal(uri, method, files);
    }

    /**
     * Process received request.
     *
     * @param uri request uri
     * @param method request method
     * @param files uploaded files.
     * @return response for request
     * @throws java.io.IOException
     * @throws java.lang.InterruptedException
     * @throws org.json.JSONException
     */
    protected abstract NanoHTTPD.Response getResponseInternal(String uri, NanoHTTPD.Method method, Map<String, String> files) throws IOException, InterruptedException, JSONException;

}
