package sk.dorvedor.slideshow.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.dorvedor.slideshow.gui.PanelContent.file;
import static sk.dorvedor.slideshow.gui.PanelContent.find;
import static sk.dorvedor.slideshow.gui.PanelContent.playlist;

import android.Manifest;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.ScreenshotUtils;

/**
 * Image, YouTube, widget and video input items in the main panel of the running app, and a
 * screenshot of the playing layout as the API takes it. Run with -Dmedia.screenshot=FILE to keep
 * the screenshot as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaItemsTest.DeviceFileUtils.class)
public class MediaItemsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SlideshowActivity activity;

    @After
    public void stop() {
        // Closing the database after each test lets the next Screen.start open its own in a fresh
        // temporary folder.
        DatabaseManager.closeDatabase();
    }

    @Test
    public void itemsOfEachKindShowInThePanelAndEndAsTheirViewsReport() throws Exception {
        activity = Screen.start(folder.newFolder("storage"), "a.jpg");

        // the screenshot shows the blue sample image, fitted to the width of the 320x470 screen
        final byte[] jpeg = UiLoop.call(() -> IOUtils.toByteArray(ScreenshotUtils.getScreenshot(false)));
        final Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (System.getProperty("media.screenshot") != null) {
            try (FileOutputStream out = new FileOutputStream(System.getProperty("media.screenshot"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The image is fitted to the 320 px width, so bars stay black above it (y 5) and below it
        // (y 465) on the 470 px high screen.
        assertEquals(Color.BLACK, shot.getPixel(5, 5));
        assertTrue(blue(shot.getPixel(300, 310)));
        assertEquals(Color.BLACK, shot.getPixel(5, 465));

        // These files are written only after the app has started, so the first layout plays a.jpg
        // alone.
        copy(read("/sample-data/sample-image-2.jpg"), "b.jpg");
        // The EXIF orientation 6 marks this image as needing a 90 degree turn, which the
        // orientation checks further down rely on.
        copy(withExifOrientation(read("/sample-data/sample-image-1.jpg"), 6), "turned.jpg");

        // the panel's transition and the image scale type take effect when the layout is rebuilt
        final PanelItem whole = PanelItemDao.getInstance().getMainForLayout(CurrentScreenLayoutResolver.getCurrentLayout().getId());
        whole.setAnimationType(TransitionType.CROSSFADE);
        whole.setAnimationLength(800);
        PanelItemDao.getInstance().update(whole);
        UserSettings.IMAGE_SCALE_TYPE.setValue(ScaleType.CENTER_CROP);
        // Without this reload, the crossfade and CENTER_CROP saved above would not apply to the
        // running layout.
        PlatformDependentFactory.reloadScreenLayout();
        assertTrue(Screen.waitFor(5_000, () -> PlatformDependentFactory.getMainItemThread().getLastFileName() != null));
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        final ViewGroup panel = activity.getGuiCreator().getMainPlaylistPanel().getView();
        final List<ImageView> images = find(panel, ImageView.class);
        // A crossfade needs a second image view for the leaving picture. In drawing order, index 0
        // is the shown image and index 1 is the one faded out above it.
        assertEquals(2, images.size());
        final ImageView shown = images.get(0);
        final ImageView leaving = images.get(1);
        assertEquals(ImageView.ScaleType.CENTER_CROP, shown.getScaleType());

        // a.jpg for 2 s, then b.jpg, which moves away to the left in its last second (speed 5)
        final Item b = new Item("b.jpg", ItemType.IMAGE, "b");
        b.getProperties().put("animationTypes", "MOVE_LEFT");
        b.getProperties().put("animationSpeed", "5");
        final long pictures = playlist(MusicType.NONE, file("a.jpg"), b);
        // This shortens the item at position 0 (a.jpg) to 2 s. Every other item keeps the 30 s
        // that playlist() gives it.
        ContentDao.getInstance().updateLength(pictures, 0, 2);
        main.getCurrentPlaylistResolver().setPlaylist(pictures);
        assertTrue(Screen.waitFor(8_000, () -> "a.jpg".equals(main.getLastFileName()) && showsBlue(shown, true)));
        assertTrue(Screen.waitFor(8_000, () -> "b.jpg".equals(main.getLastFileName()) && showsBlue(shown, false)));
        // the old image faded out above the new one (the fade ends at once under Robolectric and hides it)
        assertTrue(Screen.waitFor(2_000, () -> leaving.getVisibility() == View.INVISIBLE));
        assertTrue(showsBlue(leaving, true));
        assertTrue(shown.getAnimation() instanceof TranslateAnimation);
        assertEquals(1_000, shown.getAnimation().getDuration());
        // 30 s item minus the 1 s move (speed 5) gives a start offset of 29 000 ms, so the move
        // fills the item's last second.
        assertEquals(29_000, shown.getAnimation().getStartOffset());

        // an image turned by its EXIF orientation is shown upright, unless the setting says not to
        final long turned = playlist(MusicType.NONE, file("turned.jpg"));
        main.getCurrentPlaylistResolver().setPlaylist(turned);
        // Turned upright, the 1280x720 sample becomes 720 wide and 1280 high.
        assertTrue(Screen.waitFor(5_000, () -> bitmap(shown).getWidth() == 720 && bitmap(shown).getHeight() == 1280));
        UserSettings.IMAGE_RESPECT_ORIENTATION.setValue(false);
        // Setting the same playlist again reloads the item, so the changed setting is read.
        main.getCurrentPlaylistResolver().setPlaylist(turned);
        assertTrue(Screen.waitFor(5_000, () -> bitmap(shown).getWidth() == 1280 && bitmap(shown).getHeight() == 720));

        // YouTube: the player view gets the video id once its page is ready; the video's end ends the item
        final Item youtube = new Item("https://www.youtube.com/watch?v=dQw4w9WgXcQ", ItemType.YOUTUBE, "Music video");
        main.getCurrentPlaylistResolver().setPlaylist(playlist(MusicType.VIDEO, youtube, file("a.jpg")));
        assertTrue(Screen.shows("Music video"));
        assertTrue(Screen.waitFor(3_000, () -> !find(panel, YouTubePlayerView.class).isEmpty()
                && find(panel, YouTubePlayerView.class).get(0).getVisibility() == View.VISIBLE));
        // the player page is loaded once the device reports a network (here: the player's own callback is told so)
        final ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the player library's callbacks are told of the network. Other callbacks registered
        // by the app stay untouched.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (callback.getClass().getName().startsWith("com.pierfrancescosoffritti.")) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
        }
        // This gives the player time to load its page into the WebView after the network callback.
        Screen.run(200);
        final WebView page = PanelContent.<WebView>find(panel, WebView.class).get(0);
        final YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(page).getJavascriptInterface("YouTubePlayerBridge");
        // These stand in for the calls the player page's script would make once the iframe API and
        // the player are ready.
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        assertTrue(Screen.waitFor(3_000, () -> String.valueOf(shadowOf(page).getLastLoadedUrl())
                .startsWith("javascript:loadVideo('dQw4w9WgXcQ'")));
        // The video's end ends the YouTube item at once, so the playlist moves on to a.jpg.
        bridge.sendStateChange("ENDED");
        assertTrue(Screen.shows("a.jpg"));

        // widget: bound as the item form binds it; an unknown widget id is skipped, a bound one is hosted in the panel
        final AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        final AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        shadowOf(widgets).addInstalledProvider(clock);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        final int widgetId = activity.getAppWidgetHost().allocateAppWidgetId();
        assertTrue(widgets.bindAppWidgetIdIfAllowed(widgetId, clock.provider));
        final long skipStart = System.currentTimeMillis();
        // widgetId + 100 was never allocated, so "Gone" has no bound widget and must be skipped.
        main.getCurrentPlaylistResolver().setPlaylist(playlist(MusicType.NONE, widget(widgetId + 100, "Gone"),
                widget(widgetId, "Clock")));
        assertTrue(Screen.shows("Clock"));
        // Skipping must not wait out the 30 s item length.
        assertTrue(System.currentTimeMillis() - skipStart < 5_000);
        assertTrue(Screen.waitFor(3_000, () -> find(panel, AppWidgetHostView.class).size() == 1));
        final AppWidgetHostView host = PanelContent.<AppWidgetHostView>find(panel, AppWidgetHostView.class).get(0);
        assertEquals(widgetId, host.getAppWidgetId());
        assertEquals(clock.provider, host.getAppWidgetInfo().provider);

        // HDMI input, with camera permission: the input's texture view is created, but gets no
        // surface under Robolectric (no hardware layers); the input reports it and the 30 s item ends at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A video input item has no file name. The input is chosen by the videoInput property.
        final Item hdmi = new Item("", ItemType.VIDEO_INPUT, "HDMI");
        hdmi.getProperties().put("videoInput", "HdmiIN-RTD1619DK");
        final long input = playlist(MusicType.VIDEO, hdmi, file("a.jpg"));
        final long inputStart = System.currentTimeMillis();
        main.getCurrentPlaylistResolver().setPlaylist(input);
        assertTrue(Screen.shows("a.jpg"));
        // The 30 s input item must end at once when its surface never arrives.
        assertTrue(System.currentTimeMillis() - inputStart < 5_000);
        // The texture view stays in the panel even though the input got no surface.
        assertEquals(1, find(panel, TextureView.class).size());
    }

    private static Item widget(final int appWidgetId, final String description) {
        final Item item = new Item("", ItemType.WIDGET, description);
        item.getProperties().put("appWidgetId", Integer.toString(appWidgetId));
        return item;
    }

    private static Bitmap bitmap(final ImageView view) {
        // The empty 1x1 fallback keeps size checks false while the view shows no bitmap yet.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap()
                : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /** Whether the view shows a bitmap yet (the item's name may come first), blue at (100, 100) or not as asked. */
    private static boolean showsBlue(final ImageView view, final boolean blue) {
        final Bitmap bitmap = bitmap(view);
        // The size check comes first because getPixel(100, 100) throws on a bitmap of 100 px or
        // less in either direction.
        return bitmap.getWidth() > 100 && bitmap.getHeight() > 100 && blue(bitmap.getPixel(100, 100)) == blue;
    }

    /** The first sample image is blue, the second red. */
    private static boolean blue(final int pixel) {
        // The 40 margin keeps black and grey pixels, where blue and red are about equal, from
        // counting as blue.
        return Color.blue(pixel) > Color.red(pixel) + 40;
    }

    private static byte[] read(final String resource) throws Exception {
        try (InputStream in = MediaItemsTest.class.getResourceAsStream(resource)) {
            return IOUtils.toByteArray(in);
        }
    }

    private static void copy(final byte[] data, final String name) throws Exception {
        Files.write(new File(FileConstants.CONTENT_PATH, name).toPath(), data);
    }

    /**
     * The JPEG with an EXIF block holding only the orientation tag (6: turn 90 degrees to show it
     * upright), as a camera held upright writes it.
     */
    private static byte[] withExifOrientation(final byte[] jpeg, final int orientation) {
        // The 36 added bytes are the APP1 marker 2, length 2, "Exif\0\0" 6, TIFF header 8, entry
        // count 2, one entry 12 and the next-IFD offset 4. The length field holds 34, which is all
        // of these but the marker.
        final ByteBuffer out = ByteBuffer.allocate(jpeg.length + 36);
        // Only the SOI marker is copied first, so the APP1 segment directly follows it.
        out.put(jpeg, 0, 2);
        out.putShort((short) 0xFFE1).putShort((short) 34).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        // "MM" declares big-endian, matching ByteBuffer's default order. 42 is the TIFF magic
        // number, and 8 is the first IFD's offset from the TIFF header.
        out.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
        // This is one entry: tag 0x0112, type 3 (SHORT), count 1. The value sits left-justified in
        // its 4-byte field, padded with a zero short.
        out.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        // A next-IFD offset of 0 ends the IFD chain.
        out.putInt(0);
        // The rest of the original JPEG follows, after its SOI.
        out.put(jpeg, 2, jpeg.length - 2);
        return out.array();
    }

    /**
     * On a device, FileUtils.convertToModernFd answers null for a file no media provider
     * transcodes. Robolectric's answer shares the file descriptor and closes it, so that
     * android.media.ExifInterface could not read any file.
     */
    @Implements(className = "android.os.FileUtils", isInAndroidSdk = false)
    public static class DeviceFileUtils {

        @Implementation
        protected static ParcelFileDescriptor convertToModernFd(final FileDescriptor fd) {
            // Null tells the caller to use the given descriptor as it is.
            return null;
        }
    }
}
