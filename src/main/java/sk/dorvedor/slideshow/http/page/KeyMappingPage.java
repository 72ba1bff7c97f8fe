/*
 * Lets the user add or delete key-to-action mappings and lists the current ones. A POST either
 * deletes by id or stores one KeyAction. That action has keyCode, actionDown, an optional actionUp
 * and an optional single property. Either change is followed by KeyboardListener.init so the new
 * mapping takes effect. The model then gets all mappings, the key codes and the allowed down and
 * up actions.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.database.entity.KeyAction.Action;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.userinput.KeyMapper;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.utils.MapConstructor;

public class KeyMappingPage extends AbstractTemplatePage {
    /**
     * Actions offered for key release are all actions except CHANGE_CONTENT_LENGTH and
     * CHANGE_TO_PLAYLIST_NUMBER, removed once in the static block; down actions use the full list.
     */
    private static final List<Action> ACTIONS_UP = new ArrayList<>(Arrays.asList(Action.values()));
    
    static {
        ACTIONS_UP.remove(Action.CHANGE_CONTENT_LENGTH);
        ACTIONS_UP.remove(Action.CHANGE_TO_PLAYLIST_NUMBER);
    }

    public KeyMappingPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    private void processPost() throws SQLException {
        // Delete old
        String delete = params.get("delete");
        if (delete != null && !delete.isEmpty()) {
            KeyActionDao.getInstance().delete(Integer.parseInt(delete));
        } else {
            // Create new entries and save
            KeyAction keyAction = new KeyAction();
            // keyCode and actionDown are required: parseInt and Action.valueOf throw on missing or
            // unknown values.
            keyAction.setKeyCode(Integer.parseInt(params.get("keyCode")));
            keyAction.setActionDown(Action.valueOf(params.get("actionDown")));
            String actionUp = params.get("actionUp");
            if (actionUp != null && !actionUp.isEmpty()) {
                keyAction.setActionUp(Action.valueOf(actionUp));
            }
            String key = params.get("propertyKey");
            if (key != null && !key.isEmpty()) {
                String value = params.get("propertyValue");
                // Only one property pair is stored, and only when a key was given.
                keyAction.setProperties(MapConstructor.create(key, value));
            }
            KeyActionDao.getInstance().insertOrUpdate(Collections.singletonList(keyAction));
        }
        // Reloads the key mappings after either a delete or a save.
        KeyboardListener.init();
    }

    @Override
    protected String getTemplateName() {
        return "pages/key_mapping";
    }

    @Override
    protected void process() {
        try {
            if (isPost()) {
                processPost();
            }
            model.put("keyActions", KeyActionDao.getInstance().getAll());
            model.put("keycodes", KeyMapper.KEYCODES);
            model.put("actionsDown", Action.values());
            model.put("actionsUp", ACTIONS_UP);
        } catch (SQLException ex) {
            LOG.error("Can't process keyMappings from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }
}
