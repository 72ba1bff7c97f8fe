/*
 * Renders and saves a week grid of audio playlist assignments, with one select for each hour of
 * each of the seven days. On POST, process collects all 168 slot values and stores them through
 * PlayingDao with a null panel argument. It then reloads the audio playlists and the stored
 * assignments, so the page shows what was just saved. writePage uses the two lists loaded by
 * process and reads assignments at index day * 24 + hour, the same day-major order the POST loop
 * builds.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import sk.dorvedor.slideshow.database.dao.PlayingDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.DateUtils;

/**
 * HTML page with time slot audio table.
 */
public class AudioPlaylistFormPage extends AbstractFormPage {

    /**
     * Audio playlists offered in every select, preceded at index 0 by a placeholder entry whose id
     * is null.
     */
    private List<Playlist> allPlaylists;
    /**
     * Stored playlist id for each slot in day-major order; a null entry matches the placeholder
     * option.
     */
    private List<Long> playlistAssignments;
    
    @Override
    protected String getPageHeader() {
        return Localization.getString("audio_playlist_assignment");
    }

    public AudioPlaylistFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {
        try {
            if (isPost()) {
                // The loop runs day-outer and hour-inner, so slot (day 2, hour 5) lands at index 2
                // * 24 + 5 = 53, which matches the lookup in writePage.
                List<Long> newPlaylistIds = new ArrayList<>(7 * 24);
                for (int day = 0; day < 7; day++) {
                    for (int hour = 0; hour < 24; hour++) {
                        String playlistIdText = getParam("play" + day + "." + hour);
                        // The placeholder option renders its null id as the text "null", so that
                        // value maps back to a null assignment; any other value must parse as a
                        // long.
                        Long playlistId = playlistIdText.equals("null") ? null : Long.parseLong(playlistIdText);
                        newPlaylistIds.add(playlistId);
                    }
                }
                // The save runs before the reload below, so the page that follows shows the new
                // assignments.
                PlayingDao.setForAll(null, newPlaylistIds);
                resultMessage = Localization.getString("audio_playlist_assignment_save_success");
            }

            allPlaylists = PlaylistDao.getInstance().getAllWithMusicTypes(
                    MusicType.AUDIO.getId()
            );
            // An empty-named placeholder with a null id lets each slot be left without a playlist.
            allPlaylists.add(0, new Playlist(null, null, "", null));
            playlistAssignments = PlayingDao.getForAll(null);
        } catch (SQLException ex) {
            LOG.error("Can't get data from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<i>")
                .append(Localization.getString("audio_playlist_assignment_help"))
                .append("</i><br><br><form method='post'>");
        
        // The placeholder's option value is "null", not empty, so the empty-string guard does not
        // skip it, and choosing it sets every timeslot select to the placeholder.
        sb.append(Localization.getString("set_all_time_slots_to"))
                .append(": <select onchange=\'if (this.value != \"\") { $(\".timeslot\").val(this.value); }\'>");
        for (Playlist playlist : allPlaylists) {
            sb.append("<option value='").append(playlist.getId()).append("'>")
                    .append(escapeHTML(playlist.getName())).append("</option>");
        }
        sb.append("</select><br><br>");

        // Write time slots with list of playlists for every time slot
        sb.append("<table><tr><td></td>");
        List<String> weekdayNames = DateUtils.getWeekdayNames();
        for (int day = 0; day < 7; day++) {
            // Double-clicking a weekday header passes that column's shared class, dayN, to
            // copySelectValue.
            sb.append("<td class='clickable' ondblclick=\'copySelectValue(\"day").append(day).append("\")\'>")
                    .append(weekdayNames.get(day)).append("</td>");
        }
        sb.append("</tr>");
        // Rows are hours and columns are days; an hour header passes its row class, hourN, to
        // copySelectValue.
        for (int hour = 0; hour < 24; hour++) {
            sb.append("<tr><td class='clickable' ondblclick=\'copySelectValue(\"hour")
                    .append(hour).append("\")\'>")
                    .append(hour).append(":00 - ").append(hour).append(":59</td>");
            for (int day = 0; day < 7; day++) {
                // The name play<day>.<hour>, for example play3.14, is the key the POST loop reads
                // back.
                sb.append("<td><select name='play").append(day).append(".").append(hour)
                        .append("' class='day").append(day)
                        .append(" hour").append(hour)
                        .append(" timeslot'>");
                for (Playlist playlist : allPlaylists) {
                    sb.append("<option value='").append(playlist.getId()).append("' ")
                            .append(Objects.equals(playlistAssignments.get(day * 24 + hour), playlist.getId()) ? "selected" : "")
                            .append(">")
                            .append(escapeHTML(playlist.getName())).append("</option>");
                }
                sb.append("</select></td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table>")
                .append("<input type='submit' class='button' value='")
                .append(Localization.getString("save"))
                .append("'/>")
                .append("<a href='")
                .append("/playlists")
                .append("' class='button'>")
                .append(Localization.getString("back"))
                .append("</a>")
                .append("</form>");
    }

}
