/*
 * Edits the whole list of layout schedules in one form. On POST, rows posted as indexed fields
 * such as screenLayoutId0 and timeFrom0 are parsed by parseSchedule and passed to
 * ScreenLayoutScheduleDao.updateAll as one list. The model is then filled with weekday names, all
 * layouts and the stored schedules.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.time.LocalDate;
import java.time.LocalTime;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Users can set when the layout is active by a schedule
 *
 */
public class ScreenLayoutSchedulePage extends AbstractTemplatePage {

    public ScreenLayoutSchedulePage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getTemplateName() {
        return "pages/screen_layout_schedule";
    }

    @Override
    protected void process() {
        try {
            // Saving runs before the model is filled, so the listed schedules include the changes
            // just posted.
            if (isPost()) {
                processPost();
            }
            model.put("daysOfWeek", new DateFormatSymbols(Localization.getLanguage().getLocale()).getShortWeekdays());
            model.put("layouts", ScreenLayoutDao.getInstance().getAll());
            model.put("schedules", ScreenLayoutScheduleDao.getInstance().getAll());
        } catch (SQLException ex) { // Error occurred..
            LOG.error("Can't process data for screen layout schedules from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    /**
     * Save data in DB
     *
     * @throws SQLException if can't save data into DB
     */
    private void processPost() throws SQLException {
        int max = getMaxFromParams();
        List<ScreenLayoutSchedule> list = new ArrayList<>();
        // Every index up to the highest is tried, and indexes without a screenLayoutId are
        // skipped, so gaps are harmless. With no rows max is -1, the loop does not run, and an
        // empty list is passed.
        for (int i = 0; i <= max; i++) {
            String screenLayoutId = params.get("screenLayoutId" + i);
            if (screenLayoutId != null) {
                ScreenLayoutSchedule schedule = parseSchedule(i, screenLayoutId);
                list.add(schedule);
            }
        }
        ScreenLayoutScheduleDao.getInstance().updateAll(list);
        resultMessage = Localization.getString("screen_layout_schedule_save_success");
    }

    /**
     * Parse object from posted data
     *
     * @param i index of the schedule in posted data
     * @param screenLayoutId ID of the scheduled layout
     * @return parsed schedule
     */
    private ScreenLayoutSchedule parseSchedule(int i, String screenLayoutId) {
        ScreenLayoutSchedule schedule = new ScreenLayoutSchedule();
        schedule.setScreenLayoutId(Long.parseLong(screenLayoutId));
        // Times are required in ISO form, e.g. 08:30. Dates are optional: a missing or empty date
        // is left unset.
        schedule.setTimeFrom(LocalTime.parse(params.get("timeFrom" + i)));
        schedule.setTimeTo(LocalTime.parse(params.get("timeTo" + i)));
        String dateFrom = params.get("dateFrom" + i);
        if (dateFrom != null && !dateFrom.isEmpty()) {
            schedule.setDateFrom(LocalDate.parse(dateFrom));
        }
        String dateTo = params.get("dateTo" + i);
        if (dateTo != null && !dateTo.isEmpty()) {
            schedule.setDateTo(LocalDate.parse(dateTo));
        }
        // A weekday is on only when its param is exactly "true"; an absent param or any other
        // value counts as off.
        schedule.setMonday("true".equals(params.get("monday" + i)));
        schedule.setTuesday("true".equals(params.get("tuesday" + i)));
        schedule.setWednesday("true".equals(params.get("wednesday" + i)));
        schedule.setThursday("true".equals(params.get("thursday" + i)));
        schedule.setFriday("true".equals(params.get("friday" + i)));
        schedule.setSaturday("true".equals(params.get("saturday" + i)));
        schedule.setSunday("true".equals(params.get("sunday" + i)));
        schedule.setPriority(Integer.parseInt(params.get("priority" + i)));
        // Without an id the schedule is treated as new.
        String id = params.get("id" + i);
        if (id != null) {
            schedule.setId(Long.parseLong(id));
        }
        return schedule;
    }

    /**
     * Get last imported index
     *
     * @return last imported index
     */
    private int getMaxFromParams() {
        // Starting at -1 lets an absence of rows skip the caller's loop entirely.
        int max = -1;
        for (String key : params.keySet()) {
            if (key.startsWith("screenLayoutId")) {
                // substring(14) cuts the 14-character "screenLayoutId" prefix, so screenLayoutId7
                // yields 7.
                max = Math.max(max, Integer.parseInt(key.substring(14)));
            }
        }
        return max;
    }

}
