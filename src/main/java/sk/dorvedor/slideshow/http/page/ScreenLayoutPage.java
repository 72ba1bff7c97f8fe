/*
 * Renders the screen layout list as HTML: a help note, admin buttons, and a table row per layout
 * with its name, an optional interval, an active marker and links. process handles an activate
 * request and loads the ids of scheduled layouts. writePage reads those ids to decide where delete
 * links appear, so process must run first. Activation needs isNotUser, while editing, deleting and
 * the admin buttons need isAdmin.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

public class ScreenLayoutPage extends AbstractFormPage {
    
    /**
     * Ids of layouts that any schedule refers to. Filled in process; writePage uses them to hide
     * delete links.
     */
    private List<Integer> scheduledLayoutIds;
    private final AccessUser user;
    
    @Override
    protected void writePage(StringBuilder builder) {
        // When interval switching is on, the schedule button is hidden and an interval column is
        // added.
        boolean useIntervals = UserSettings.USE_SCREEN_LAYOUT_INTERVALS.getBoolean();
        builder.append("<i>")
                .append(Localization.getString("screen_layout_help"))
                .append("</i><br><br>");
        if (user.isAdmin()) {
            builder.append("<a class='button' href='/screen_layout/edit'>")
                    .append(Localization.getString("screen_layout_add_new"))
                    .append("</a>");
            if (!useIntervals) {
                builder.append("<a class='button' href='/screen_layout/schedule'>")
                        .append(Localization.getString("screen_layout_schedule"))
                        .append("</a>");
            }
            builder.append("<a class='button' href='/screen_layout/sample'>")
                    .append(Localization.getString("sample_screen_layout"))
                    .append("</a>")
                    .append("<a class='button' href='/screen_layout/screensaver'>")
                    .append(Localization.getString("screensaver"))
                    .append("</a>");
        }

        try {
            List<ScreenLayout> layouts = ScreenLayoutDao.getInstance().getAll();
            // Read after process has handled any activate param, so a just-activated layout is
            // already marked active.
            ScreenLayoutWrapper currentLayout = CurrentScreenLayoutResolver.getCurrentLayout();
            Integer currentId = currentLayout != null ? currentLayout.getId() : null;

            builder.append("<table class='styledTable'><thead><tr><th>")
                    .append(Localization.getString("name2"));
            if (useIntervals) {
                builder.append("</th><th>")
                        .append(Localization.getString("layout_interval"));
            }
            // Admins get two extra header cells, matching the edit and delete cells added to each
            // of their rows.
            builder.append("</th><th></th>")
                    .append(user.isAdmin() ? "<th></th><th></th>" : "")
                    .append("</thead>");
            for (ScreenLayout layout : layouts) {
                builder.append("<tr>")
                        .append("<td>")
                        .append(escapeHTML(layout.getName()));
                if (useIntervals) {
                    // Intervals of 0 or less show "-". Others show the float followed by " min",
                    // e.g. "5.0 min".
                    builder.append("</td><td>")
                            .append(layout.getInterval() > 0F ? (layout.getInterval() + " min") : "-");
                }
                builder.append("</td>")
                        .append("<td>")
                        .append(layout.getId().equals(currentId) ? Localization.getString("active") : "");
                // Both link kinds call this page with the activate param. On the current layout
                // the link reads refresh instead of activate.
                if (user.isNotUser()) {
                    builder.append(" <a class='link' href='/screen_layout?activate=")
                            .append(layout.getId())
                            .append("'>")
                            .append(Localization.getString(layout.getId().equals(currentId) ? "refresh" : "activate"))
                            .append("</a>");
                }
                // Delete is offered only for layouts that are neither scheduled nor currently
                // shown.
                if (user.isAdmin()) {
                    builder.append("</td>")
                            .append("<td><a class='link' href='/screen_layout/edit?layout=")
                            .append(layout.getId())
                            .append("'>")
                            .append(Localization.getString("edit_screen_layout"))
                            .append("</a></td>")
                            .append("<td>")
                            .append((!scheduledLayoutIds.contains(layout.getId()) && !layout.getId().equals(currentId))
                                    ? "<a href='/screen_layout/delete?screen_layout=" + layout.getId()
                                    + "' class='deleteX' title='" + Localization.getString("delete") + "'>X</a>"
                                    : "");
                }
                builder.append("</td>")
                        .append("</tr>");
            }
            builder.append("</table>");
        } catch (SQLException ex) {
            LOG.error("Can't show screen layout page", ex);
            builder.append("<div class='errorBubble'>")
                    .append(Localization.getString("database_error"))
                    .append("</div>");
        }
    }
    
    @Override
    protected String getPageHeader() {
        return Localization.getString("screen_layouts");
    }
    
    @Override
    protected void process() {
        // Only users passing isNotUser can activate; a non-numeric activate value makes parseInt
        // throw.
        if (user.isNotUser() && params.containsKey("activate")) {
            CurrentScreenLayoutResolver.setScreenLayout(Integer.parseInt(params.get("activate")));
        }
        try {
            // On a database error the error is recorded under _ROOT_ for the page to show.
            scheduledLayoutIds = ScreenLayoutScheduleDao.getInstance().getAllLayouts();
        } catch (SQLException ex) {
            LOG.error("Error while accessing the database", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }
    
    /**
     * The page is always built as GET; the user decides which controls appear and which actions
     * run.
     */
    public ScreenLayoutPage(AccessUser user, Map<String, String> params) {
        super(NanoHTTPD.Method.GET, params);
        this.user = user;
    }
    
}
