/*
 * Builds and handles a form that assigns a screen layout to each hour of each weekday, 7 × 24 =
 * 168 slots. On a POST, process stores every submitted slot through ScreenLayoutTimingDao. It then
 * reloads the layout list and the current assignments, so the page shown afterwards reflects what
 * was just saved. writePage reads the two list fields that process fills and emits one select per
 * slot with the assigned layout preselected.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutTimingDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.DateUtils;

/**
 * Page for setting screen layout timings.
 */
public class ScreenLayoutTimingFormPage extends AbstractFormPage {

    /**
     * Every layout, offered as an option in each slot's select; reloaded on each request.
     */
    private List<ScreenLayout> allLayouts;
    /**
     * Layout id per slot, read at index day * 24 + hour, so day 2, hour 5 is index 53; writePage
     * reads up to index 167, so the list needs at least 168 entries.
     */
    private List<Integer> layoutAssignments;

    public ScreenLayoutTimingFormPage(NanoHTTPD.Method method, Map<String, String> postContent) {
        super(method, postContent);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("screen_layout_timings");
    }

    @Override
    protected void process() {
        try {
            if (isPost()) {
                for (int day = 0; day < 7; day++) {
                    for (int hour = 0; hour < 24; hour++) {
                        // Parameter names follow play<day>.<hour>, matching the select names
                        // written in writePage; a missing or non-numeric value makes parseInt
                        // throw NumberFormatException, which propagates because only SQLException
                        // is caught here.
                        ScreenLayoutTimingDao.setForDayHour(day, hour, Integer.parseInt(getParam("play" + day + "." + hour)));
                    }
                }
                resultMessage = Localization.getString("screen_layout_timings_save_success");
            }

            // Loaded after any save so the rendered form shows the values just written.
            allLayouts = ScreenLayoutDao.getInstance().getAll();
            layoutAssignments = ScreenLayoutTimingDao.getForAll();
        } catch (SQLException ex) {
            LOG.error("Can't get data from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<i>");
        sb.append(Localization.getString("screen_layout_timings_help"));
        sb.append("</i><br><br>");
        sb.append("<form method='post'>");
        sb.append(Localization.getString("set_all_time_slots_to")).append(": ");
        // Picking a non-empty option copies its value to every select with class timeslot via
        // jQuery; the blank first option leaves the slots untouched.
        sb.append("<select onchange='if (this.value != \"\") { $(\".timeslot\").val(this.value); "
                + "}'><option value=''></option>");
        for (ScreenLayout layout : allLayouts) {
            sb.append("<option value='").append(layout.getId()).append("'>").append(escapeHtml(layout.getName())).append("</option>");
        }
        sb.append("</select><br><br>");
        sb.append("<table>");
        sb.append("<tr><td></td>");
        List<String> weekDayNames = DateUtils.getWeekdayNames();
        for (int day = 0; day < 7; day++) {
            // Double-clicking a day header passes the class shared by that column's selects,
            // day<n>, to copySelectValue.
            sb.append("<td class='clickable' ondblclick='copySelectValue(\"day").append(day).append("\")'>")
                    .append(weekDayNames.get(day)).append("</td>");
        }
        sb.append("</tr>");
        for (int hour = 0; hour < 24; hour++) {
            sb.append("<tr><td class='clickable' ondblclick='copySelectValue(\"hour").append(hour)
                    .append("\")'>").append(hour).append(":00 - ").append(hour).append(":59</td>");
            for (int day = 0; day < 7; day++) {
                // Each select carries the classes day<n>, hour<n> and timeslot so the header
                // handlers and the set-all select can address a column, a row or every slot.
                sb.append("<td><select name='play").append(day).append(".").append(hour)
                        .append("' class='day").append(day)
                        .append(" hour").append(hour).append(" timeslot'>");
                for (ScreenLayout layout : allLayouts) {
                    sb.append("<option value='").append(layout.getId()).append("' ")
                            .append(layoutAssignments.get(day * 24 + hour).equals(layout.getId()) ? "selected" : "")
                            .append(">").append(escapeHtml(layout.getName())).append("</option>");
                }
                sb.append("</select></td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table>");
        sb.append("<input type='submit' class='button' value='").append(Localization.getString("save")).append("'/>");
        sb.append("<a href='/screen_layout' class='button'>").append(Localization.getString("back")).append("</a>");
        sb.append("</form>");
    }

    /**
     * Replaces the five HTML-significant characters so layout names can sit inside element text
     * and single-quoted attributes; null yields an empty string, e.g. Tom's <b> becomes Tom&#39;s
     * &lt;b&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
