/*
 * Renders and saves a week grid that assigns a playlist to one screen layout panel for each hour
 * of the seven days. The panel id comes from the panel parameter and is kept in a hidden field, so
 * a POST sends it back. On POST, process parses all 168 slot values and stores them through
 * PlayingDao for that panel. It then loads the panel, the playlists of NONE or VIDEO music type,
 * and the stored assignments. getPageHeader and writePage read the fields that process fills, and
 * slots are indexed day * 24 + hour both when saving and when rendering.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlayingDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.DateUtils;

/**
 * HTML page with time slot playlist table.
 */
public class PlayingFormPage extends AbstractFormPage {
    
    /**
     * Loaded by process; the header uses its name and the back link uses its screen layout id.
     */
    private PanelItem panelItem;
    private List<Playlist> allPlaylists;
    /**
     * Assigned playlist id for each slot, read at index day * 24 + hour.
     */
    private List<Long> playlistAssignments;
    
    @Override
    protected String getPageHeader() {
        // Reads panelItem, so it depends on process having loaded it.
        return new StringBuilder()
                .append(Localization.getString("playlist_to_layout_assignment")).append(" \"")
                .append(escapeHTML(panelItem.getName())).append("\"")
                .toString();
    }

    public PlayingFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {
        // The panel parameter must parse as an int; it is read before the save, so the same id is
        // used for saving and for loading.
        int panelId = Integer.parseInt(getParam("panel"));
        try {
            if (isPost()) {
                List<Long> newPlaylistIds = new ArrayList<>(7 * 24);
                for (int day = 0; day < 7; day++) {
                    for (int hour = 0; hour < 24; hour++) {
                        String playlistIdText = getParam("play" + day + "." + hour);
                        // Each slot value must parse as a long; unlike the audio page, there is no
                        // placeholder option that yields "null".
                        newPlaylistIds.add(Long.parseLong(playlistIdText));
                    }
                }
                // The save runs before the reload below, so the page that follows shows the new
                // assignments.
                PlayingDao.setForAll(panelId, newPlaylistIds);
                resultMessage = Localization.getString("playlist_to_layout_assignment_save_success");
            }

            panelItem = PanelItemDao.getInstance().getById(panelId);
            allPlaylists = PlaylistDao.getInstance()
                    .getAllWithMusicTypes(MusicType.NONE.getId(), MusicType.VIDEO.getId());
            // Assignments are fetched by the loaded panel's id rather than by the raw parameter.
            playlistAssignments = PlayingDao.getForAll(panelItem.getId());
        } catch (SQLException ex) {
            LOG.error("Can't get data from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        // The hidden panel field carries the id into the POST, where process reads it.
        sb.append("<i>")
                .append(Localization.getString("playlist_to_layout_assignment_help"))
                .append("</i><br><br><form method='post'>") 
                .append("<input type='hidden' name='panel' value='")
                .append(panelItem.getId())
                .append("'/>");

        // Only the set-all select gets an empty option, and because of the empty-string guard,
        // choosing it leaves the slot selects unchanged.
        sb.append(Localization.getString("set_all_time_slots_to"))
                .append(": <select onchange=\'if (this.value != \"\") { $(\".timeslot\").val(this.value); }\'><option value=''></option>");
        for (Playlist playlist : allPlaylists) {
            sb.append("<option value='").append(playlist.getId()).append("'>")
                    .append(escapeHTML(playlist.getName())).append("</option>");
        }
        sb.append("</select><br><br>");

        // Write time slots with list of playlists for every time slot
        sb.append("<table><tr><td></td>");
        List<String> weekdayNames = DateUtils.getWeekdayNames();
        for (int day = 0; day < 7; day++) {
            // Double-clicking a weekday header passes that column's class, dayN, to
            // copySelectValue; hour headers pass their row class, hourN.
            sb.append("<td class='clickable' ondblclick=\'copySelectValue(\"day").append(day).append("\")\'>")
                    .append(weekdayNames.get(day)).append("</td>");
        }
        sb.append("</tr>");
        for (int hour = 0; hour < 24; hour++) {
            sb.append("<tr><td class='clickable' ondblclick=\'copySelectValue(\"hour")
                    .append(hour).append("\")\'>")
                    .append(hour).append(":00 - ").append(hour).append(":59</td>");
            for (int day = 0; day < 7; day++) {
                // The name play<day>.<hour> is the key the POST loop reads, for example play3.14
                // for day 3 at 14:00.
                sb.append("<td><select name='play").append(day).append(".").append(hour)
                        .append("' class='day").append(day)
                        .append(" hour").append(hour)
                        .append(" timeslot'>");
                for (Playlist playlist : allPlaylists) {
                    // The option is selected when the stored id at index day * 24 + hour equals
                    // its id; for example, day 1, hour 8 reads index 32.
                    sb.append("<option value='").append(playlist.getId()).append("' ")
                            .append(playlistAssignments.get(day * 24 + hour).equals(playlist.getId()) ? "selected" : "")
                            .append(">")
                            .append(escapeHTML(playlist.getName())).append("</option>");
                }
                sb.append("</select></td>");
            }
            sb.append("</tr>");
        }
        // The back link returns to the edit page of the screen layout that owns this panel.
        sb.append("</table>")
                .append("<input type='submit' class='button' value='")
                .append(Localization.getString("save"))
                .append("'/>")
                .append("<a href='")
                .append("/screen_layout/edit?layout=").append(panelItem.getScreenLayoutId())
                .append("' class='button'>")
                .append(Localization.getString("back"))
                .append("</a>")
                .append("</form>");
    }

}
