/*
 * Shows and saves the playlist schedules of one panel item through the "pages/playlist_schedule"
 * template. process reads panelId first. On a POST it rebuilds every schedule row from indexed
 * form fields such as playlistId0, timeFrom0 and monday0, and hands the whole list to updateAll
 * for that panel. Only after that does it load the model, so the page shows the schedules as
 * saved. A database failure is logged and reported as a root-level error instead of propagating.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.time.LocalDate;
import java.time.LocalTime;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;

public class PlaylistSchedulePage extends AbstractTemplatePage {
    /**
     * Set by process from the panelId parameter; parseSchedule and processPost both read it, so it
     * must be assigned before either runs.
     */
    private int panelItemId;

    public PlaylistSchedulePage(NanoHTTPD.Method method, Map<String, String> parameters) {
        super(method, parameters);
    }

    /**
     * Returns the highest numeric suffix among keys starting with "playlistId", e.g. playlistId0
     * and playlistId3 give 3; with no such key it returns -1, so the loop in processPost runs zero
     * times. A non-integer suffix throws NumberFormatException.
     */
    private int getMaxFromParams() {
        int max = -1;
        for (String key : params.keySet()) {
            if (key.startsWith("playlistId")) {
                max = Math.max(max, Integer.parseInt(key.substring("playlistId".length())));
            }
        }
        return max;
    }

    @Override
    protected String getTemplateName() {
        return "pages/playlist_schedule";
    }

    /**
     * Builds one schedule from the fields sharing the suffix index; timeFrom, timeTo and priority
     * must be present and parseable, while missing or empty dates leave the date unset.
     */
    private PlaylistSchedule parseSchedule(int index, String playlistId) {
        PlaylistSchedule schedule = new PlaylistSchedule();
        schedule.setPlaylistId(Long.parseLong(playlistId));
        schedule.setPanelItemId((long) panelItemId);
        schedule.setTimeFrom(LocalTime.parse(params.get("timeFrom" + index)));
        schedule.setTimeTo(LocalTime.parse(params.get("timeTo" + index)));
        String dateFromStr = params.get("dateFrom" + index);
        if (dateFromStr != null && !dateFromStr.isEmpty()) {
            schedule.setDateFrom(LocalDate.parse(dateFromStr));
        }
        String dateToStr = params.get("dateTo" + index);
        if (dateToStr != null && !dateToStr.isEmpty()) {
            schedule.setDateTo(LocalDate.parse(dateToStr));
        }
        // A day is on only for the exact string "true", so an absent field means false.
        schedule.setMonday("true".equals(params.get("monday" + index)));
        schedule.setTuesday("true".equals(params.get("tuesday" + index)));
        schedule.setWednesday("true".equals(params.get("wednesday" + index)));
        schedule.setThursday("true".equals(params.get("thursday" + index)));
        schedule.setFriday("true".equals(params.get("friday" + index)));
        schedule.setSaturday("true".equals(params.get("saturday" + index)));
        schedule.setSunday("true".equals(params.get("sunday" + index)));
        schedule.setPriority(Integer.parseInt(params.get("priority" + index)));
        // A row without an id field leaves the schedule id unset.
        String idStr = params.get("id" + index);
        if (idStr != null) {
            schedule.setId(Long.parseLong(idStr));
        }
        return schedule;
    }

    private void processPost() throws SQLException {
        int maxPlaylists = getMaxFromParams();
        ArrayList<PlaylistSchedule> schedules = new ArrayList<>();
        // Gaps in the numbering are skipped: with playlistId0 and playlistId2, index 1 yields null
        // and is ignored.
        for (int i = 0; i <= maxPlaylists; i++) {
            String playlistId = params.get("playlistId" + i);
            if (playlistId != null) {
                schedules.add(parseSchedule(i, playlistId));
            }
        }
        // Every row is parsed before this single call, so nothing is saved if any row fails to
        // parse.
        PlaylistScheduleDao.getInstance().updateAll(schedules, (long) panelItemId);
        resultMessage = Localization.getString("playlist_schedule_save_success");
    }

    @Override
    protected void process() {
        try {
            // Parsed before POST handling because parseSchedule copies panelItemId into each
            // schedule.
            panelItemId = Integer.parseInt(params.get("panelId"));
            if (isPost()) {
                processPost();
            }
            model.put("panelItem", PanelItemDao.getInstance().getById(panelItemId));
            // Short weekday names in the current localization locale, in an array indexed by the
            // Calendar day constants (SUNDAY = 1 to SATURDAY = 7).
            model.put("daysOfWeek", new DateFormatSymbols(Localization.getLanguage().getLocale()).getShortWeekdays());
            // Only playlists of the NONE or VIDEO music types are offered for scheduling here.
            model.put("playlists", PlaylistDao.getInstance().getAllWithMusicTypes(MusicType.NONE.getId(), MusicType.VIDEO.getId()));
            model.put("schedules", PlaylistScheduleDao.getInstance().getAllForPanel(panelItemId));
        } catch (SQLException ex) {
            LOG.error("Can't process data for playlist schedules from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

}
