/*
 * Shows and saves the schedule of audio playlists. On POST, process gathers every numbered row of
 * form fields (playlistId0, timeFrom0, and so on) into PlaylistSchedule objects and hands the
 * whole list to PlaylistScheduleDao.updateAll. For any method it then fills the model with
 * localized short weekday names, audio playlists and stored schedules for the
 * pages/audio_playlist_schedule template. A SQLException from saving or loading is logged and
 * becomes a root error, but parse failures in a row are not caught and propagate out of getPage.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.time.LocalDate;
import java.time.LocalTime;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Page managing music playlists scheduling.
 */
public class AudioPlaylistSchedulePage extends AbstractTemplatePage {

    /**
     * Creates PlaylistSchedule object from parameters.
     */
    private PlaylistSchedule parseSchedule(int order, String playlistId) {
        // Every field is read with the row's order appended, so order 2 reads timeFrom2, timeTo2,
        // priority2, and so on.
        PlaylistSchedule schedule = new PlaylistSchedule();
        schedule.setPlaylistId(Long.parseLong(playlistId));
        // timeFrom, timeTo and priority are required: a missing or malformed value makes the parse
        // call throw (NullPointerException, DateTimeParseException or NumberFormatException), and
        // process does not catch it.
        schedule.setTimeFrom(LocalTime.parse(params.get("timeFrom" + order))); //$NON-NLS-1$
        schedule.setTimeTo(LocalTime.parse(params.get("timeTo" + order))); //$NON-NLS-1$
        String dateFrom = params.get("dateFrom" + order); //$NON-NLS-1$
        // Dates are optional, and a missing or empty field leaves the bound unset rather than
        // failing.
        if (dateFrom != null && !dateFrom.isEmpty()) {
            schedule.setDateFrom(LocalDate.parse(dateFrom));
        }
        String dateTo = params.get("dateTo" + order); //$NON-NLS-1$
        if (dateTo != null && !dateTo.isEmpty()) {
            schedule.setDateTo(LocalDate.parse(dateTo));
        }
        // Only the exact string "true" sets a day, so a missing parameter or any other value
        // counts as false.
        schedule.setMonday("true".equals(params.get("monday" + order))); //$NON-NLS-1$ //$NON-NLS-2$
        schedule.setTuesday("true".equals(params.get("tuesday" + order))); //$NON-NLS-1$ //$NON-NLS-2$
        schedule.setWednesday("true".equals(params.get("wednesday" + order))); //$NON-NLS-1$ //$NON-NLS-2$
        schedule.setThursday("true".equals(params.get("thursday" + order))); //$NON-NLS-1$ //$NON-NLS-2$
        schedule.setFriday("true".equals(params.get("friday" + order))); //$NON-NLS-1$ //$NON-NLS-2$
        schedule.setSaturday("true".equals(params.get("saturday" + order))); //$NON-NLS-1$ //$NON-NLS-2$
        schedule.setSunday("true".equals(params.get("sunday" + order))); //$NON-NLS-1$ //$NON-NLS-2$
        schedule.setPriority(Integer.parseInt(params.get("priority" + order))); //$NON-NLS-1$
        String idStr = params.get("id" + order); //$NON-NLS-1$
        // Without an id parameter the schedule keeps the id PlaylistSchedule starts with.
        if (idStr != null) {
            schedule.setId(Long.parseLong(idStr));
        }
        return schedule;
    }

    private void processPost() throws SQLException {
        //Priprav params, iteruj ci kazdy objekt ocakavany objekt sa nachadza, inak v novom ho ignoruj
        ArrayList<PlaylistSchedule> schedules = new ArrayList<>();
        // Orders come in ascending order and may have gaps, for example 0, 2, 5, and each one is
        // parsed only if its playlistId is present.
        for (int i : getOrdersFromParams()) {
            String playlistId = params.get("playlistId" + i); //$NON-NLS-1$
            if (playlistId != null) {
                schedules.add(parseSchedule(i, playlistId));
            }
        }

        // The complete list of submitted rows is passed in one call, with null as the second
        // argument.
        PlaylistScheduleDao.getInstance().updateAll(schedules, null);

        // Reached only if updateAll returned without throwing, so the success message never
        // accompanies a database error.
        resultMessage = Localization.getString("audio_playlist_schedule_save_success"); //$NON-NLS-1$
    }

    @Override
    protected String getTemplateName() {
        return "pages/audio_playlist_schedule"; //$NON-NLS-1$
    }

    @Override
    protected void process() {
        try {
            if (isPost()) {
                processPost();
            }

            // getShortWeekdays returns an array of 8 where index 0 is empty and indexes 1 to 7
            // follow the Calendar constants, Sunday through Saturday.
            model.put("daysOfWeek", new DateFormatSymbols(Localization.getLanguage().getLocale()).getShortWeekdays());
            model.put("playlists", PlaylistDao.getInstance().getAllWithMusicTypes(MusicType.AUDIO.getId()));
            // Loaded after any save, so a POST response shows the stored state rather than echoing
            // the submitted values.
            model.put("schedules", PlaylistScheduleDao.getInstance().getAllForPanel(null));
        } catch (SQLException e) {
            LOG.error("Can't process data for playlist schedules from DB", e);
            addError(ROOT_ERROR, Localization.getString("database_error")); //$NON-NLS-1$
        }
    }

    /**
     * Returns the highest index of the playlistId parameters, or -1 if there is none.
     */
    private int getMaxFromParams() {
        SortedSet<Integer> orders = getOrdersFromParams();
        return orders.isEmpty() ? -1 : orders.last();
    }

    /**
     * Returns the non-negative indexes of the playlistId parameters in ascending order.
     */
    private SortedSet<Integer> getOrdersFromParams() {
        // A TreeSet removes duplicates and keeps the orders ascending, which processPost relies
        // on.
        SortedSet<Integer> orders = new TreeSet<>();
        for (String param : params.keySet()) {
            if (param.startsWith("playlistId")) { //$NON-NLS-1$
                // substring(10) strips the 10-character prefix "playlistId", so "playlistId12"
                // gives 12. A non-numeric suffix throws NumberFormatException, and "playlistId-1"
                // parses to -1 and is dropped below.
                int order = Integer.parseInt(param.substring(10));
                if (order >= 0) {
                    orders.add(order);
                }
            }
        }
        return orders;
    }

    public AudioPlaylistSchedulePage(NanoHTTPD.Method method, Map<String, String> params) {
        // Uses the constructor without a files map, so files stays null.
        super(method, params);
    }
}
