/*
 * Static facade over a single platform-specific implementation held in INSTANCE. Each public
 * static method forwards its arguments unchanged to a protected abstract counterpart with an
 * "Internal" suffix, so shared code can reach display threads, storage, networking, serial ports
 * and app control without depending on one platform. A subclass must assign INSTANCE before any
 * static method is called; until then every call ends in a NullPointerException.
 */
package sk.dorvedor.slideshow;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.File;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.AudioItemThread;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.Responder;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.serial.SerialService;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.MediaUtils;
import sk.dorvedor.slideshow.utils.StorageInfo;

/**
 * Factory for platform dependent methods used in the app.
 */
public abstract class PlatformDependentFactory {

    /**
     * Set by the platform subclass; protected so that only subclasses and classes in this package
     * can replace it.
     */
    protected static PlatformDependentFactory INSTANCE;

    /**
     * Get API service
     */
    public static ApiService getApiService() {
        return INSTANCE.getApiServiceInternal();
    }

    public static Initializer getInitializer() {
        return INSTANCE.getInitializerInternal();
    }

    public static String getDeviceId() {
        return INSTANCE.getDeviceIdInternal();
    }

    /**
     * Open url in browser.
     *
     * @param url
     */
    public static void openInBrowser(String url) {
        INSTANCE.openInBrowserInternal(url);
    }

    public static int getVersionCode() {
        return INSTANCE.getVersionCodeInternal();
    }

    public static boolean isDeviceAdminApp() {
        return INSTANCE.isDeviceAdminAppInternal();
    }

    public static File getCacheDir() {
        return INSTANCE.getCacheDirInternal();
    }

    /**
     * Each pair links a panel item with the thread that runs it.
     */
    public static List<Couple<PanelItem, ItemThread>> getAllItemThreads() {
        return INSTANCE.getAllItemThreadsInternal();
    }

    /**
     * Looks up a display thread by numeric display id; the overload below does the same by tag,
     * and both resolve entirely in the subclass.
     */
    public static DisplayItemThread getItemThread(int displayId) {
        return INSTANCE.getItemThreadInternal(displayId);
    }

    public static DisplayItemThread getItemThread(String tag) {
        return INSTANCE.getItemThreadInternal(tag);
    }

    /**
     * MountListener uses this thread to queue copy jobs and to replace or clear the current
     * playlist.
     */
    public static DisplayItemThread getMainItemThread() {
        return INSTANCE.getMainItemThreadInternal();
    }

    public static AudioItemThread getAudioItemThread() {
        return INSTANCE.getAudioItemThreadInternal();
    }

    public static void connectToWiFi(List<String> currentPassword) {
        INSTANCE.connectToWiFiInternal(currentPassword);
    }

    /**
     * The flag reaches the subclass as the unnamed boolean parameter of getResponderInternal.
     */
    public static Responder getResponder(AccessUser owner, boolean crossDomainRequest) {
        return INSTANCE.getResponderInternal(owner, crossDomainRequest);
    }

    public static NanoWSD.WebSocket getWsResponder(NanoHTTPD.IHTTPSession session) {
        return INSTANCE.getWsResponderInternal(session);
    }

    public static Couple<Integer, Integer> getScreenResolution() {
        return INSTANCE.getScreenResolutionInternal();
    }

    public static List<Couple<String, String>> getVideoInputList() {
        return INSTANCE.getVideoInputListInternal();
    }

    public static MediaUtils getMediaUtils() {
        return INSTANCE.getMediaUtilsInternal();
    }

    public static MusicPlayer getMusicPlayer(ItemThread thread) {
        return INSTANCE.getMusicPlayerInternal(thread);
    }

    public static NetworkInfo getNetworkInfo() {
        return INSTANCE.getNetworkInfoInternal();
    }

    /**
     * All six arguments reach getSerialServiceInternal unchanged and in the same order, so the
     * subclass defines what each one means.
     */
    public static SerialService getSerialService(SerialService.SerialReadListener readListener, String baudRate, int dataBits, int stopbits, int parity, int i) {
        return INSTANCE.getSerialServiceInternal(readListener, baudRate, dataBits, stopbits, parity, i);
    }

    public static boolean isStartAtBootAllowed() {
        return INSTANCE.isStartAtBootAllowedInternal();
    }

    public static void unMuteGuiCreator() {
        INSTANCE.unMuteGuiCreatorInternal();
    }

    public static boolean hasCameraPermission() {
        return INSTANCE.hasCameraPermissionInternal();
    }

    public static void reloadApp() {
        INSTANCE.reloadAppInternal();
    }

    public static boolean hasLockTaskPackages() {
        return INSTANCE.hasLockTaskPackagesInternal();
    }

    public static void reloadFonts() {
        INSTANCE.reloadFontsInternal();
    }

    public static List<String> getAvailableFonts() {
        return INSTANCE.getAvailableFontsInternal();
    }

    /**
     * Unlike a plain storage list, the name says internal storage is included, but the result
     * comes entirely from the subclass.
     */
    public static List<StorageInfo> getStorageListWithInternal() {
        return INSTANCE.getStorageListWithInternalInternal();
    }

    public static void initKeyboardListener() {
        INSTANCE.initKeyboardListenerInternal();
    }

    public static void reboot() {
        INSTANCE.rebootInternal();
    }

    public static void reloadScreenLayout() {
        INSTANCE.reloadScreenLayoutInternal();
    }

    /**
     * Returns whatever the subclass reports for the given URL; this facade adds no checks of its
     * own.
     */
    public static boolean update(String updateUrl) {
        return INSTANCE.updateInternal(updateUrl);
    }

    /**
     * Each abstract method below backs exactly one static method above and receives its arguments
     * unchanged, so adding a platform feature means adding both a static wrapper and its abstract
     * counterpart.
     */
    protected abstract File getCacheDirInternal();

    protected abstract String getDeviceIdInternal();

    protected abstract Initializer getInitializerInternal();

    protected abstract List<Couple<String, String>> getVideoInputListInternal();

    protected abstract Couple<Integer, Integer> getScreenResolutionInternal();

    protected abstract NanoWSD.WebSocket getWsResponderInternal(NanoHTTPD.IHTTPSession session);

    protected abstract List<Couple<PanelItem, ItemThread>> getAllItemThreadsInternal();

    protected abstract DisplayItemThread getItemThreadInternal(int displayId);

    protected abstract DisplayItemThread getItemThreadInternal(String tag);

    protected abstract DisplayItemThread getMainItemThreadInternal();

    protected abstract AudioItemThread getAudioItemThreadInternal();

    /**
     * Receives the crossDomainRequest flag from getResponder.
     */
    protected abstract Responder getResponderInternal(AccessUser owner, boolean b);

    protected abstract MediaUtils getMediaUtilsInternal();

    /**
     * Parameter order matches getSerialService, and implementations must keep it that way because
     * the arguments are passed by position.
     */
    protected abstract SerialService getSerialServiceInternal(SerialService.SerialReadListener readListener, String baudRate, int dataBits, int stopbits, int parity, int i);

    protected abstract NetworkInfo getNetworkInfoInternal();

    protected abstract boolean isStartAtBootAllowedInternal();

    protected abstract void unMuteGuiCreatorInternal();

    protected abstract boolean hasCameraPermissionInternal();

    protected abstract ApiService getApiServiceInternal();

    protected abstract void reloadAppInternal();

    protected abstract boolean hasLockTaskPackagesInternal();

    protected abstract void reloadFontsInternal();

    protected abstract List<String> getAvailableFontsInternal();

    protected abstract List<StorageInfo> getStorageListWithInternalInternal();

    protected abstract void initKeyboardListenerInternal();

    protected abstract void rebootInternal();

    protected abstract void reloadScreenLayoutInternal();

    protected abstract boolean updateInternal(String updateUrl);

    protected abstract void connectToWiFiInternal(List<String> currentPassword);

    protected abstract MusicPlayer getMusicPlayerInternal(ItemThread thread);

    protected abstract boolean isDeviceAdminAppInternal();

    protected abstract void openInBrowserInternal(String url);

    protected abstract int getVersionCodeInternal();

}
