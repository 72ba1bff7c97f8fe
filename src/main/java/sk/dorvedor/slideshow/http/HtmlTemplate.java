/*
 * Wraps a page body in a complete HTML document with a head, a header, a role-dependent dropdown
 * menu and the body placed inside a main div. The constructor fixes the user and two display
 * flags, and process reads them while building the page in one pass through a single
 * StringBuilder. The device name, language code and localized labels are read from settings and
 * Localization on every call, and this class keeps no output between calls.
 */
package sk.dorvedor.slideshow.http;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * HTML template processor.
 *
 */
public class HtmlTemplate {
    /**
     * The build date is appended as a t= query value to the stylesheet and main script URLs, so
     * each build yields new URLs and browsers fetch fresh files instead of cached ones; jQuery,
     * jQuery UI and the loader image use a fixed t=1 instead.
     */
    private static final String RESOURCE_QUERY_TAG = BuildInfo.BUILD_DATE;

    /**
     * May be null; process then writes neither the user box nor any menu entry, leaving the menu
     * list empty.
     */
    private final AccessUser user;
    /**
     * isLocalhost adds a bottom margin and hides the user box, while tunneled only adds a marker
     * after the device name in the header.
     */
    private final boolean isLocalhost, tunneled;

    public HtmlTemplate(AccessUser user, boolean isLocalhost, boolean tunneled) {
        this.user = user;
        this.isLocalhost = isLocalhost;
        this.tunneled = tunneled;
    }

    /**
     * Put content of given file into template.
     *
     * @param content html code
     * @return processed HTML template
     */
    public String process(String content) {
        // Appends happen in page order, so moving a block moves it in the output and can break the
        // nesting of the opened and closed tags.
        StringBuilder s = new StringBuilder();
        // The title is the device name followed by " | Slideshow"; for a device named Hall it
        // reads "Hall | Slideshow".
        s.append("<!DOCTYPE html>\n")
                .append("<html>\n")
                .append("<head>\n")
                .append("<meta http-equiv='content-type' content='text/html; charset=UTF-8'/>\n")
                .append("<title>")
                .append(UserSettings.DEVICE_NAME.getString())
                .append(" | ")
                .append("Slideshow")
                .append("</title>\n");
        if (isLocalhost) {
            // Only the local client gets this rule, which keeps 90 pixels free at the bottom of
            // the body.
            s.append("<style>body {margin-bottom: 90px !important;}</style>\n");
        }
        s.append("<link rel='stylesheet' href='/web/style.min.css?t=").append(RESOURCE_QUERY_TAG)
                .append("' type='text/css'/>\n")
                .append("<link rel='stylesheet' href='/web/toastui-calendar.min.css?t=").append(RESOURCE_QUERY_TAG)
                .append("' type='text/css'/>\n")
                .append("<script type='text/javascript'>").append("\n");
        // The current language code becomes the global JavaScript variable choosen_language,
        // defined in an inline script ahead of the script tags that follow, so it already exists
        // when they run.
        s.append("var choosen_language = '")
                .append(Localization.getLanguage().getCode()).append("';");
        // jQuery is loaded before jQuery UI, which needs it, and both come before the main script.
        s.append("</script>\n")
                .append("<script src='/web/jquery.js?t=1' type='text/javascript'></script>")
                .append("<script src='/web/jquery-ui.js?t=1' type='text/javascript'></script>")
                .append("<script src='/web/script.min.js?t=").append(RESOURCE_QUERY_TAG)
                .append("' type='text/javascript'></script>\n")
                .append("<meta name='viewport' content='width=device-width'>\n")
                .append("</head>\n")
                .append("<body>\n")
                .append("<div class='header'> ")
                .append("<h1>").append("Slideshow")
                .append(" management</h1><h2>")
                .append(UserSettings.DEVICE_NAME.getString());
        // The marker goes inside the h2, right after the device name and before the h2 is closed.
        if (tunneled) {
            s.append(" <i>(tunneled)</i>");
        }
        s.append("</h2>");
        // The name and the logout link are shown only when the client is not local and a user is
        // known; a local client never sees them, even when logged in.
        if (!isLocalhost && user != null) {
            s.append("<div class='user-box'>")
                    .append("<div>")
                    .append(Localization.getString("user"))
                    .append(": <b>")
                    .append(user.getName())
                    .append("</b>")
                    .append("<br>\n<a href='/logout' class='logout'>")
                    .append(Localization.getString("logout"))
                    .append("</a></div></div>\n");
        }
        // Closes the header div and opens the menu list, which stays open through every branch
        // below and is closed at the end of process whatever the user is.
        s.append("</div><div class='dropdownmenu'>\n")
                .append("<span class='dropdownmenu-button'>Menu</span>").append("\n")
                .append("<ul id='menu'>\n");
        // Every menu entry is inside this check, so an anonymous page gets the menu button with no
        // items.
        if (user != null) {
            s.append("<li class='mainMenu'>")
                    .append("<a href='/'>").append(Localization.getString("home"))
                    .append("</a>\n")
                    .append("</li>\n");
            // Screen layouts are listed only for users whose isAdmin returns true.
            if (user.isAdmin()) {
                s.append("<li class='mainMenu'>\n")
                        .append("<a href='/screen_layout'>")
                        .append(Localization.getString("screen_layouts"))
                        .append("</a>\n")
                        .append("</li>\n");
            }
            // Playlists and items hang on isNotUser alone, separate from isAdmin, so an admin sees
            // them only if isNotUser is also true for that user.
            if (user.isNotUser()) {
                s.append("<li class='mainMenu'>\n")
                        .append("<a href='/playlists'>").append(Localization.getString("playlists"))
                        .append("</a>\n")
                        .append("</li>\n")
                        .append("<li class='mainMenu'>\n")
                        .append("<a href='/items'>").append(Localization.getString("item"))
                        .append("</a>\n")
                        .append("</li>\n");
            }
            // The file manager entry has no role check and is listed for every logged-in user.
            s.append("<li class='mainMenu'>\n")
                    .append("<a href='/file_manager'>").append(Localization.getString("file_manager"))
                    .append("</a>\n")
                    .append("</li>\n");
            // The parent link points to '#' and only opens the nested list; show message and RSS
            // entries are written for every logged-in user.
            s.append("<li class='mainMenu'>\n")
                    .append("<a href='#'>").append(Localization.getString("tools"))
                    .append("</a>\n")
                    .append("<ul>\n")
                    .append("<li>\n")
                    .append("<a href='/template'>").append(Localization.getString("show_message"))
                    .append("</a>\n")
                    .append("</li>\n")
                    .append("<li>\n")
                    .append("<a href='/rss'>").append(Localization.getString("rss_messages"))
                    .append("</a>\n")
                    .append("</li>\n");
            // The grabber entry is slotted between RSS and upload, and only for admins.
            if (user.isAdmin()) {
                s.append("<li>\n")
                        .append("<a href='/grabber'>")
                        .append(Localization.getString("grabber"))
                        .append("</a>\n")
                        .append("</li>\n");
            }

            // Upload is the last tools entry, and this append also closes the nested list and its
            // parent item.
            s.append("<li>\n")
                    .append("<a href='/upload'>").append(Localization.getString("upload_file"))
                    .append("</a>\n")
                    .append("</li>\n")
                    .append("</ul>\n")
                    .append("</li>\n");
            // Everything in the settings submenu requires isNotUser to be true; the admin block
            // inside it is nested, so those entries need both isNotUser and isAdmin.
            if (user.isNotUser()) {
                s.append("<li class='mainMenu'>\n")
                        .append("<a href='#'>").append(Localization.getString("settings"))
                        .append("</a>\n")
                        .append("<ul>\n");
                if (user.isAdmin()) {
                    s.append("<li>\n")
                            .append("<li>\n")
                            .append("<a href='/settings'>").append(Localization.getString("device_settings"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/users'>").append(Localization.getString("users"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/backup'>").append(Localization.getString("backup_title"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/update'>").append(Localization.getString("update_app"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/device_owner'>").append(Localization.getString("device_admin"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/communication'>").append(Localization.getString("other_devices"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/triggers'>").append(Localization.getString("triggers"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/shell'>").append(Localization.getString("shell_console"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/database'>").append(Localization.getString("database_connect"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/fonts'>").append(Localization.getString("fonts"))
                            .append("</a>\n")
                            .append("</li>\n")
                            .append("<li>\n")
                            .append("<a href='/key_mapping'>").append(Localization.getString("key_mapping"))
                            .append("</a>\n")
                            .append("</li>\n");
                }
                // Password change and reboot are written for every isNotUser user, after any admin
                // entries, and the append closes the settings submenu.
                s.append("<li>\n")
                        .append("<a href='/password'>").append(Localization.getString("password_change"))
                        .append("</a>\n")
                        .append("</li>\n")
                        .append("<li>\n")
                        .append("<a href='/reboot'>").append(Localization.getString("reboot_reload"))
                        .append("</a>\n")
                        .append("</li>\n")
                        .append("</ul>\n")
                        .append("</li>\n");
            }

            // The information submenu is written for any logged-in user and always begins with
            // statistics and screenshot.
            s.append("<li class='mainMenu'>\n")
                    .append("<a href='#'>").append(Localization.getString("information"))
                    .append("</a>\n")
                    .append("<ul>\n")
                    .append("<li>\n")
                    .append("<a href='/statistic'>").append(Localization.getString("statistics"))
                    .append("</a>\n")
                    .append("</li>\n")
                    .append("<li>\n")
                    .append("<a href='/screenshot'>Screenshot</a>\n")
                    .append("</li>\n");
            // Log, logcat, reporter, benchmark, face detection and the sound control status page
            // are diagnostic links shown only to admins, in this order.
            if (user.isAdmin()) {
                s.append("<li>\n")
                        .append("<a href='/log'>Log</a>\n")
                        .append("</li>\n");
                s.append("<li>\n")
                        .append("<a href='/logcat'>Logcat</a>\n")
                        .append("</li>\n");
                s.append("<li>\n")
                        .append("<a href='/reporter'>").append(Localization.getString("reporter"))
                        .append("</a>\n")
                        .append("</li>\n");
                s.append("<li>\n")
                        .append("<a href='/benchmark'>Benchmark</a>\n")
                        .append("</li>\n");
                s.append("<li>\n")
                        .append("<a href='/face_detection'>").append(Localization.getString("face_detection"))
                        .append("</a>\n")
                        .append("</li>\n");
                s.append("<li>\n")
                        .append("<a href='/osc/status'>")
                        .append("Open Sound Control")
                        .append("</a>\n")
                        .append("</li>\n");
            }
            // The two about pages close the information submenu for every user, whatever the role
            // checks above produced.
            s.append("<li>\n")
                    .append("<a href='/about_hardware'>").append(Localization.getString("about_device"))
                    .append("</a>\n")
                    .append("</li>\n")
                    .append("<li>\n")
                    .append("<a href='/about_software'>").append(Localization.getString("about_software"))
                    .append("</a>\n")
                    .append("</li>\n")
                    .append("</ul>\n")
                    .append("</li>\n");
        }

        // Closes the menu list and dropdown div, puts the content unchanged inside the main div,
        // then adds the loading spinner and an empty dialog container; with a null user,
        // process("<p>Hi</p>") yields a page with an empty menu and <p>Hi</p> in the main div.
        return s.append("</ul>\n" +
                        "</div>\n" +
                        "<div id='main' class='main'>\n")
                .append(content)
                .append("\n</div>\n<div id='ajaxLoading'><img src='/web/ajax-loader.gif?t=1'/></div>\n" +
                        "<div id='dialog'></div>\n" +
                        "</body>\n" +
                        "</html>")
                .toString();
    }
}
