/*
 * Routes Android key presses to slideshow actions. init loads a key-code-to-KeyAction map from the
 * database. onKeyDown handles MENU and HOME directly and obeys the keyboard-disable setting. It
 * then gives the key to a one-shot waiting consumer if one is set, or otherwise runs the mapped
 * down action through processAction. onKeyUp runs the mapped up action. All state is static and
 * shared: the map is replaced whole by init, and the pending consumer is set by setKeyDownConsumer
 * and cleared after it receives one key.
 */
package sk.dorvedor.slideshow.userinput;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.action.ActionRunnable;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.UserActivityHolder;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.music.MusicPlayerImpl;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.utils.Consumer;
import sk.dorvedor.slideshow.utils.MapConstructor;

public class KeyboardListener {

    private static final Logger LOG = LoggerFactory.getLogger(KeyboardListener.class);

    /**
     * One-shot receiver for the next key-down; it is cleared after one key is delivered and takes
     * priority over the mapped actions.
     */
    private static Consumer<Integer> keyDownConsumer;

    /**
     * Stays empty until init succeeds, so every lookup returns null and onKeyDown returns false
     * for every key that reaches the lookup.
     */
    private static Map<Integer, KeyAction> keyActions = Collections.emptyMap();

    /**
     * Public entry point that opens the system display settings screen on the current activity.
     */
    public static void showDisplaySettings() {
        openDisplaySettings();
    }

    /**
     * Public entry point that opens the system Wi-Fi settings screen on the current activity.
     */
    public static void showWifiSettings() {
        openWifiSettings();
    }

    private static boolean checkKeyDownConsumer(int keyCode) {
        // The field is read once into a local, so the null check and the monitor use one object
        // even if the setter runs concurrently.
        Consumer<Integer> consumer = keyDownConsumer;
        if (consumer != null) {
            synchronized (consumer) {
                keyDownConsumer.accept(keyCode);
                // Wakes any thread that waits on the consumer's monitor for the key to arrive.
                keyDownConsumer.notifyAll();
                // Clearing the field keeps delivery one-shot; the following keys go back to the
                // normal mapping.
                keyDownConsumer = null;
            }
            return true;
        }
        return false;
    }

    public static void init() {
        try {
            // A fresh map is filled and then swapped in, so readers never see a half-built map; if
            // two entries share a key code, the later one wins.
            Map<Integer, KeyAction> map = new HashMap<>();
            for (KeyAction keyAction : KeyActionDao.getInstance().getAll()) {
                map.put(keyAction.getKeyCode(), keyAction);
            }
            keyActions = map;
        } catch (SQLException ex) {
            // On failure the previously loaded map stays in use.
            LOG.error("Can't load key actions", ex);
        }
    }

    private static void openWifiSettings() {
        ContextHolder.ACTIVITY.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private static void openDisplaySettings() {
        ContextHolder.ACTIVITY.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    }

    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        // Activity is recorded and the screensaver notified before any early return, so every key
        // counts as user activity.
        UserActivityHolder.markLastActivity();
        ScreenSaverService.onActivity();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                ContextHolder.ACTIVITY.toggleLeftDrawer();
                return true;
            case KeyEvent.KEYCODE_MOVE_HOME:
                Intent setIntent = new Intent(Intent.ACTION_MAIN);
                setIntent.addCategory(Intent.CATEGORY_HOME);
                ContextHolder.ACTIVITY.startActivity(setIntent);
                return true;
            default:
        }
        // This check comes after the MENU and HOME cases, so those two keys still work when the
        // keyboard is disabled.
        if (UserSettings.DISABLE_KEYBOARD.getBoolean()) {
            // Returning false for other keys lets the system handle them.
            return keyCode == KeyEvent.KEYCODE_BACK; // consume only BACK
        }
        if (checkKeyDownConsumer(keyCode)) {
            return true;
        }
        KeyAction keyAction = keyActions.get(keyCode);
        if (keyAction == null) {
            return false;
        }
        // Tracking is requested only for keys with an up action, which onKeyUp later runs.
        if (keyAction.getActionUp() != null) {
            event.startTracking();
        }
        return processAction(keyAction.getActionDown(), keyAction.getProperties(), keyCode, "DOWN");
    }

    public static boolean onKeyUp(int keyCode) {
        KeyAction keyAction = keyActions.get(keyCode);
        if (keyAction != null && keyAction.getActionUp() != null) {
            // Up actions get no properties, so actions that parse "number" or "diff" fail, get
            // logged, and return false here.
            return processAction(keyAction.getActionUp(), Collections.emptyMap(), keyCode, "UP");
        }
        return false;
    }

    /**
     * Process the action of keyCode and its properties.
     *
     * @param action action to process
     * @param properties action properties
     * @return true if the action was handled, false otherwise
     */
    public static boolean processAction(KeyAction.Action action, Map<String, String> properties, int keyCode, String keyType) {
        // Any exception, such as parseInt on a missing or non-numeric property, is caught and
        // logged, and the method returns false; for example, {"number":"3"} switches to playlist
        // 3.
        try {
            switch (action) {
                case NEXT_ITEM:
                    PlatformDependentFactory.getMainItemThread().interrupt();
                    return true;
                case PREVIOUS_ITEM:
                    PlatformDependentFactory.getMainItemThread().interruptAndBackward();
                    return true;
                case CHANGE_TO_PLAYLIST_NUMBER:
                    ActionHelper.changePlaylistToNumber(Integer.parseInt(properties.get("number")));
                    return true;
                case CHANGE_CONTENT_LENGTH:
                    final int diff = Integer.parseInt(properties.get("diff"));
                    // The length change is passed as a callback to checkPasswordIfNecessary
                    // instead of running directly, so diff must be final.
                    ContextHolder.ACTIVITY.checkPasswordIfNecessary(() -> ActionHelper.changeLength(diff));
                    return true;
                case TOGGLE_FULLSCREEN:
                    ActionHelper.toggleFullscreen();
                    return true;
                case ROTATE_SCREEN_LAYOUT:
                    ContextHolder.ACTIVITY.rotateScreenLayout();
                    return true;
                case PAUSE:
                    PlatformDependentFactory.getMainItemThread().pause();
                    return true;
                case RESUME:
                    PlatformDependentFactory.getMainItemThread().resume();
                    return true;
                case PAUSE_OR_RESUME:
                    PlatformDependentFactory.getMainItemThread().pauseOrResume();
                    return true;
                case DELETE_LAST_FILE:
                    // Protected actions are wrapped in ActionRunnable and also go through
                    // checkPasswordIfNecessary.
                    ContextHolder.ACTIVITY.checkPasswordIfNecessary(new ActionRunnable(6));
                    return true;
                case SHOW_INFO:
                    ActionHelper.showInfo();
                    return true;
                case SHOW_HELP:
                    ActionHelper.showHelp();
                    return true;
                case BEEP:
                    MusicPlayerImpl.beep();
                    return true;
                case SHOW_BASIC_SETTINGS:
                    ContextHolder.ACTIVITY.checkPasswordIfNecessary(new ActionRunnable(7));
                    return true;
                case SHOW_ADVANCED_SETTINGS:
                    ContextHolder.ACTIVITY.checkPasswordIfNecessary(new ActionRunnable(8));
                    return true;
                case SHOW_ANDROID_WIFI_SETTINGS:
                    ContextHolder.ACTIVITY.checkPasswordIfNecessary(new ActionRunnable(9));
                    return true;
                case SHOW_ANDROID_DISPLAY_SETTINGS:
                    ContextHolder.ACTIVITY.checkPasswordIfNecessary(new ActionRunnable(10));
                    return true;
                case RELOAD_APP:
                    ContextHolder.ACTIVITY.checkPasswordIfNecessary(new ActionRunnable(11));
                    return true;
                case OPEN_LEFT_MENU:
                    ContextHolder.ACTIVITY.toggleLeftDrawer();
                    return true;
                case OPEN_RIGHT_MENU:
                    ContextHolder.ACTIVITY.toggleRightDrawer();
                    return true;
                case TRIGGER:
                    // The trigger receives the key code and whether it came from "DOWN" or "UP".
                    TriggerProcessor.evaluate(TriggerProcessor.EventCode.KEY_PRESS, MapConstructor.create("keyPressCode", keyCode, "keyPressType", keyType));
                    return true;
                // NOTHING consumes the key without any effect, which blocks default system
                // handling.
                case NOTHING:
                    return true;
                default:
            }
        } catch (Exception e) {
            LOG.error("Error while processing key press action=" + action + " with properties=" + properties, e);
        }
        return false;
    }

    /**
     * Replaces any pending consumer; the next key-down that gets past the disable check goes to it
     * instead of its mapped action.
     */
    public static void setKeyDownConsumer(Consumer<Integer> keyDownConsumer) {
        KeyboardListener.keyDownConsumer = keyDownConsumer;
    }

}
