/*
 * Serves the grabber form, where download entries are created, edited, run and deleted. A GET can
 * load a stored entry and spread its URL back into the request parameters, which double as the
 * form values. A POST performs one action: delete, download, cloud logout or login, or validate
 * and save. Validation methods record messages with addError, and saving goes ahead only if
 * hasAnyErrors is false. After either branch, process fills the model with cloud provider state,
 * the refresh rate, the current entry, all entries, last statistics and the content folders.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.downloader.AbstractCloudGrabber;
import sk.dorvedor.slideshow.downloader.DownloadStatistics;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.exception.BrowserNotFoundException;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.UrlUtils;

public class GrabberFormPage extends AbstractTemplatePage {
    private static final Logger LOG = LoggerFactory.getLogger(GrabberFormPage.class);
    /**
     * One instance per provider, shared by the login/logout loop in processPost and by
     * initCloudProviders, so both act on the same provider objects during one request.
     */
    private final List<AbstractCloudGrabber> cloudProviders = AbstractCloudGrabber.createAllProviders();
    /**
     * Entry shown in the form; stays an empty GrabberData unless processEdit or the error path in
     * processPost loads one from the database.
     */
    private GrabberData grabberData = new GrabberData();

    public GrabberFormPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    /**
     * Loads the entry by id and splits its URL back into form fields. For the first recognised
     * prefix, the rest of the URL gives a plain url plus username1/password1. For the second, it
     * gives host with optional port, server_folder, username2 and a decrypted password2. Any other
     * URL goes into url unchanged. A non-numeric id makes parseLong throw, and process catches it.
     */
    private void processEdit(final String id) throws URISyntaxException, SQLException {
        grabberData = GrabberDao.getInstance().getById(Long.parseLong(id));
        if (grabberData.getUrl().startsWith("")) {
            // WebDAV URL
            URI uri = URI.create(grabberData.getUrl().substring(9));

            params.put("url", new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null)
                    .toString());
            String userInfo = uri.getUserInfo();
            // Only user info with a colon is split; the limit of 2 keeps later colons in the
            // password, so "u:a:b" gives user u and password a:b.
            if (userInfo != null && userInfo.indexOf(':') >= 0) {
                String[] split = userInfo.split(":", 2);
                params.put("username1", split[0]);
                params.put("password1", split[1]);
            }
        } else if (grabberData.getUrl().startsWith("")) {
            URI uri = URI.create(grabberData.getUrl());
            // getPort is -1 when the URI has no port, so the ":port" suffix appears only for an
            // explicit one, e.g. host:2222.
            params.put("url", uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : ""));
            // substring(1) drops the leading slash that processSftp adds with String.join("/", "",
            // folder), so the folder round-trips unchanged.
            params.put("server_folder", uri.getPath().substring(1));
            String[] split = uri.getUserInfo().split(":", 2);
            params.put("username2", split[0]);
            // Decrypt password
            params.put("password2", CryptUtils.decryptPasswordWithHashBase64(split[1]));
        } else {
            // Other protocol URL
            params.put("url", grabberData.getUrl());
        }
        params.put("fileName", grabberData.getFileName());
        // The id goes under the same key processPost reads to choose update over create.
        params.put("", grabberData.getId().toString());
        // The one stored flag is written to all five clearFolder fields, and processPost ORs them
        // back together, so any form variant keeps the value.
        params.put("clearFolder", Boolean.toString(grabberData.isClearFolder()));
        params.put("clearFolder2", Boolean.toString(grabberData.isClearFolder()));
        params.put("clearFolder3", Boolean.toString(grabberData.isClearFolder()));
        params.put("clearFolder4", Boolean.toString(grabberData.isClearFolder()));
        params.put("clearFolder5", Boolean.toString(grabberData.isClearFolder()));
    }

    /**
     * Checks username2, password2 and server_folder. Only if no error has been recorded so far,
     * including errors from earlier checks, it puts the username and encrypted password into the
     * user info and the folder into the path as "/folder". On any error the given url is returned
     * unchanged.
     */
    private String processSftp(String url) throws URISyntaxException {
        String username = params.get("username2");
        String password = params.get("password2");
        String folder = params.get("server_folder");
        
        if (username == null || username.isEmpty()) {
            addError("username2", Localization.getString("username_empty"));
        }
        if (password == null || password.isEmpty()) {
            addError("password2", Localization.getString("password_empty"));
        }
        if (folder == null || folder.isEmpty()) {
            addError("server_folder", Localization.getString("server_folder_empty"));
        }
        if (!hasAnyErrors()) {
            // Put login info into URL
            URI uri = URI.create("" + url);
            url = new URI(uri.getScheme(),
                    String.join(":", username, CryptUtils.encryptPasswordWithHashBase64(password)), uri.getHost(),
                    uri.getPort(), String.join("/", "", folder), null, null).toString();
        }
        return url;
    }

    /**
     * Rebuilds the URL with username1:password1 as user info when either one is non-empty, keeping
     * scheme, host, port and path and dropping query and fragment; with both empty the URL is
     * kept.
     */
    private String processWebDav(String url) throws URISyntaxException {
        String username = params.get("username1");
        String password = params.get("password1");
        if ((username != null && !username.isEmpty())
                || (password != null && !password.isEmpty())) {
            // Put login info into URL
            URI uri = URI.create(url);
            url = new URI(uri.getScheme(),
                    String.join(":", username, password), uri.getHost(), uri.getPort(),
                    uri.getPath(), null, null).toString();
        }
        return String.join("", "", url);
    }

    /**
     * Splits the refresh rate setting (seconds) into hours, minutes and seconds. Example: 3725
     * gives hours 1, leaving 125, then minutes 2 and seconds 5. Minutes are written whenever
     * minutes or seconds are non-zero, so 3605 writes 1, 0 and 5. Seconds appear only when
     * non-zero. Zero gives an empty string, and a null setting returns null.
     */
    private String formatRefreshRate() {
        Integer refreshRate = UserSettings.GRABBER_REFRESH_RATE.getInteger();
        if (refreshRate == null) {
            return null;
        }
        int seconds = refreshRate;
        int hours = seconds / 3600;
        seconds -= hours * 3600;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("");
        }
        if (minutes > 0 || seconds > 0) {
            sb.append(minutes).append("");
            if (seconds > 0) {
                sb.append(seconds).append("");
            }
        }
        return sb.toString();
    }

    @Override
    protected String getTemplateName() {
        return "pages/grabber_form";
    }

    /**
     * For each provider, puts <prefix>ContainsUser in the model, and <prefix>Folders too when a
     * user is associated. A failure is logged and shown as a root error naming that provider, and
     * the loop continues with the others.
     */
    private void initCloudProviders() {
        for (AbstractCloudGrabber provider : cloudProviders) {
            String prefix = provider.getPrefix();
            String name = provider.getName();
            try {
                boolean containsUser = provider.isAssociatedWithUser();
                if (containsUser) {
                    model.put(prefix + "Folders", provider.listFolders());
                }
                model.put(prefix + "ContainsUser", containsUser);
            } catch (Exception ex) {
                LOG.warn("Error occurred during connection with cloud provider", ex);
                addError("_ROOT_", String.format(Localization.getString("cloud_grabber_error"), name));
            }
        }
    }

    /**
     * A database failure becomes a root error instead of propagating; a non-numeric id throws from
     * parseLong and is caught by process.
     */
    private void processDelete(final String id) {
        long grabberId = Long.parseLong(id);
        try {
            GrabberDao.getInstance().delete(grabberId);
            resultMessage = Localization.getString("entry_deleted");
        } catch (SQLException ex) {
            LOG.error("Can't delete grabber data from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }
    
    /**
     * Runs the grabber for one entry. If no file failed, its statistics become the result message;
     * otherwise they are shown as a root error followed by the failure note.
     */
    private void processDownload(final String id) {
        try {
            DownloadStatistics ds = FileGrabber.runOne(Long.parseLong(id));
            if (ds.getFilesFailed() == 0) {
                resultMessage = ds.getFullString();
            } else {
                addError("_ROOT_", ds.getFullString() + ""
                        + Localization.getString("file_download_unsuccessful"));
            }
        } catch (SQLException ex) {
            // Database failures are reported on the page rather than thrown.
            LOG.error("Can't ger grabber data from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    private String processFileName(final String url) {
        String fileName = params.get("fileName");
        if (fileName == null || fileName.isEmpty() || fileName.contains("..")) {
            addError("fileName", Localization.getString("file_name_empty"));
        } else if ((url == null
                || (!url.startsWith("gdrive://")
                && !url.startsWith("dropbox://")
                && !"true".equals(params.get(""))
                && !"true".equals(params.get(""))))
                && !UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()) {
            String ext = FileUtils2.getExtension(fileName);
            if (!FileConstants.ALL_EXTENSIONS.contains(ext)) {
                addError("fileName", Localization.getString("unsupported_extension"));
            }
        }
        return fileName;
    }

    /**
     * Only a non-empty update parameter loads an entry; otherwise the form stays empty for a new
     * one.
     */
    private void processGet() throws URISyntaxException, SQLException {
        String updateStr;
        if ((updateStr = params.get("update")) != null && !updateStr.isEmpty()) {
            processEdit(updateStr);
        }
    }

    /**
     * Handles one action per request, in priority order: delete, download, cloud logout or login,
     * then validate and save. Each earlier action returns at once, so a request carrying delete
     * never saves.
     */
    private void processPost() throws URISyntaxException, SQLException {
        String deleteStr;

        // Delete old values
        if ((deleteStr = params.get("delete")) != null && !deleteStr.isEmpty()) {
            processDelete(deleteStr);
            return;
        }

        // Run download
        if ((deleteStr = params.get("download")) != null && !deleteStr.isEmpty()) {
            processDownload(deleteStr);
            return;
        }

        // Process current values
        String idStr;
        Long id = null;
        // A non-empty id means an existing entry is edited; null means a new one is created.
        if ((idStr = params.get("")) != null && !idStr.isEmpty()) {
            id = Long.parseLong(idStr);
        }

        // Process logging in into cloud providers
        for (AbstractCloudGrabber provider : cloudProviders) {
            String prefix = provider.getPrefix();
            String name = provider.getName();
            try {
                // Logout is checked before login for each provider, and the first provider with
                // either flag ends the request. The Show flag is put in the model for that
                // provider.
                if (Boolean.parseBoolean(params.get(prefix + "_logout"))) {
                    model.put(prefix + "Show", Boolean.TRUE);
                    provider.logoutUser();
                    resultMessage = String.format(Localization.getString("cloud_grabber_logout_success"), name);
                    return;
                } else if (Boolean.parseBoolean(params.get(prefix + "_login"))) {
                    model.put(prefix + "Show", Boolean.TRUE);
                    try {
                        provider.loginUser();
                        resultMessage = String.format(Localization.getString("cloud_grabber_login_success"), name);
                    } catch (BrowserNotFoundException ex) {
                        // Something very specific on Android
                        LOG.error("Browser not found in Android during cloud grabber login", ex);
                        addError("_ROOT_", Localization.getString("browser_not_found"));
                    }
                    return;
                }
            } catch (Exception ex) {
                LOG.warn("Error occurred during connection with cloud provider", ex);
                addError("_ROOT_", String.format(Localization.getString("cloud_grabber_error"), name));
                return;
            }
        }

        // Process URL
        String url = processUrl();

        // Check file name
        String fileName = processFileName(url);

        // If errors do not save
        if (hasAnyErrors()) {
            // With errors, set protocol flags are copied into the model and the stored entry is
            // reloaded; nothing is saved.
            if ("true".equals(params.get(""))) {
                model.put("", Boolean.TRUE);
            }
            if ("true".equals(params.get(""))) {
                model.put("", Boolean.TRUE);
            }
            if (id != null) {
                grabberData = GrabberDao.getInstance().getById(Long.parseLong(idStr));
            }
            return;
        }

        // No errors, saving downloader info
        boolean clearFolder = Boolean.parseBoolean(params.get("clearFolder"))
                || Boolean.parseBoolean(params.get("clearFolder2"))
                || Boolean.parseBoolean(params.get("clearFolder3"))
                || Boolean.parseBoolean(params.get("clearFolder4"))
                || Boolean.parseBoolean(params.get("clearFolder5"));
        // URL and file name are trimmed before storing; clearFolder is true if any of the five
        // variants was checked.
        GrabberData data = new GrabberData(id, url.trim(), fileName.trim(), clearFolder);
        GrabberDao dao = GrabberDao.getInstance();
        if (id != null) {
            dao.update(data);
        } else {
            dao.create(data);
        }
        resultMessage = Localization.getString("entry_added");
        // Clearing params drops the submitted values after a successful save.
        params.clear();
    }

    private String processUrl() throws URISyntaxException {
        String url = params.get("url");
        if (url == null || url.isEmpty()) {
            // Dropbox field
            url = params.get("url2");
            if (url != null && !url.isEmpty()) {
                url = String.join("", "dropbox://", url.charAt(0) == '/' ? "" : "/",
                        url.toLowerCase(Locale.US));
            }
        }
        if (url == null || url.isEmpty()) {
            addError("url", Localization.getString("url_empty"));
        } else if ("true".equals(params.get(""))) {
            if (UrlUtils.isValid(url)) {
                url = processWebDav(url);
            } else {
                addError("url", Localization.getString("url_invalid"));
            }
        } else if ("true".equals(params.get(""))) {
            url = processSftp(url);
        } else if (!url.startsWith("gdrive://")
                && !url.startsWith("dropbox://") && !UrlUtils.isValid(url)) {
            addError("url", Localization.getString("url_invalid"));
        }
        return url;
    }

    /**
     * Model filling follows the action even when it recorded errors, since the action methods
     * report problems through addError. Any exception stops model filling and is shown as a
     * database error, whatever its cause.
     */
    @Override
    protected void process() {
        try {
            if (isPost()) {
                processPost();
            } else {
                processGet();
            }
            initCloudProviders();
            model.put("grabberRefreshRate", formatRefreshRate());
            model.put("grabberData", grabberData);
            model.put("grabberDatas", GrabberDao.getInstance().getAll());
            model.put("grabberStatistics", FileGrabber.getLastStatistics());
            model.put("allFolders", FileUtils2.listDirectoriesNested(FileConstants.CONTENT_PATH));
        } catch (Exception ex) {
            LOG.error("Can't show grabber page", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }
}
