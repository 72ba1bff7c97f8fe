package sk.dorvedor.slideshow.database.entity;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Mapping of a remote control / keyboard key to the actions run on key down and key up
 * (table key_action; the key code is the id).
 */
@Data
public class KeyAction {

    /**
     * Action a key can run; stored by name.
     */
    public enum Action {
        /**
         * Stored by name, so renaming or removing a constant breaks reading rows that still use
         * the old name.
         */
        NOTHING,
        NEXT_ITEM,
        PREVIOUS_ITEM,
        CHANGE_TO_PLAYLIST_NUMBER,
        CHANGE_CONTENT_LENGTH,
        TOGGLE_FULLSCREEN,
        ROTATE_SCREEN_LAYOUT,
        PAUSE,
        RESUME,
        PAUSE_OR_RESUME,
        DELETE_LAST_FILE,
        SHOW_INFO,
        SHOW_HELP,
        BEEP,
        SHOW_BASIC_SETTINGS,
        SHOW_ADVANCED_SETTINGS,
        SHOW_ANDROID_WIFI_SETTINGS,
        SHOW_ANDROID_DISPLAY_SETTINGS,
        RELOAD_APP,
        OPEN_LEFT_MENU,
        OPEN_RIGHT_MENU,
        TRIGGER
    }

    /**
     * Doubles as the row id in key_action, so one key holds one mapping.
     */
    private int keyCode;
    private Action actionDown;
    /**
     * Null when the key release does nothing.
     */
    private Action actionUp;
    /**
     * Parameters of the action, e.g. diff=1 or number=3.
     */
    private Map<String, String> properties = new HashMap<>();
}
