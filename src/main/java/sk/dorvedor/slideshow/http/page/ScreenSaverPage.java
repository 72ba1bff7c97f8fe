/*
 * Edits the screensaver settings: the idle minutes before the screensaver starts and the layout
 * used as the screensaver. On POST the minutes are set in UserSettings and saved, and the layout
 * flag is set or cleared through ScreenLayoutDao. fillModel then reads both back for the form.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

public class ScreenSaverPage extends AbstractTemplatePage {
    
    public ScreenSaverPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }
    
    @Override
    protected String getTemplateName() {
        return "pages/screensaver";
    }
    
    @Override
    protected void process() {
        ScreenLayoutDao dao = ScreenLayoutDao.getInstance();
        try {
            if (isPost()) {
                processPost(dao);
            }
            fillModel(dao);
        } catch (SQLException | IOException ex) {
            // Failures from both the database and the settings save end here and are shown with
            // the database error text.
            LOG.error("Can't get data from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }
    
    private void fillModel(ScreenLayoutDao dao) throws SQLException {
        List<ScreenLayout> layouts = dao.getAll();
        Integer selectedLayoutId = null;
        // The first layout flagged as screensaver is preselected; the value stays null when none
        // is.
        for (ScreenLayout layout : layouts) {
            if (layout.isScreenSaver()) {
                selectedLayoutId = layout.getId();
                break;
            }
        }
        model.put("layouts", layouts);
        model.put("selectedLayoutId", selectedLayoutId);
        
        Integer screensaverAfterMinutes = UserSettings.SCREENSAVER_AFTER_MINUTES.getInteger();
        // An unset minutes value shows as an empty field.
        params.put("screensaverAfterMinutes", screensaverAfterMinutes != null ? screensaverAfterMinutes.toString() : "");
    }
    
    private void processPost(ScreenLayoutDao dao) throws IOException, SQLException {
        String afterMinString = params.get("screensaverAfterMinutes");
        // A missing or empty value clears the setting; any other value must parse as an integer.
        if (afterMinString == null || afterMinString.isEmpty()) {
            UserSettings.SCREENSAVER_AFTER_MINUTES.setValue(null);
        } else {
            UserSettings.SCREENSAVER_AFTER_MINUTES.setValue(Integer.parseInt(afterMinString));
        }
        UserSettings.save();
        
        String selectedLayoutIdString = params.get("selectedLayoutId");
        // An empty selection clears the flag. Otherwise the chosen id is parsed and passed to
        // setScreenSaver.
        if (selectedLayoutIdString == null || selectedLayoutIdString.isEmpty()) {
            dao.unsetScreenSaver();
        } else {
            dao.setScreenSaver(Long.parseLong(selectedLayoutIdString));
        }
        resultMessage = Localization.getString("screensaver_settings_saved");
    }
    
}
