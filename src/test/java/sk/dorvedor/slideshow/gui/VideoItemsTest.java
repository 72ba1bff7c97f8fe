package sk.dorvedor.slideshow.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.dorvedor.slideshow.gui.PanelContent.file;
import static sk.dorvedor.slideshow.gui.PanelContent.find;
import static sk.dorvedor.slideshow.gui.PanelContent.playlist;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.LoopbackHttpServer;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.VideoPlayerType;
import sk.dorvedor.slideshow.gui.video.AndroidVideoViewWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Video, stream and background audio items of the running app. Robolectric has no decoders and
 * no window compositor: the test hands the video views their surfaces as a device's window does
 * once they are on screen; ExoPlayer then reads the 2 s sample clip (its duration shows in the
 * item position) and ends it, and the plain VideoView (shadowed) is told it is prepared.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoItemsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SlideshowActivity activity;

    @After
    public void stop() {
        DatabaseManager.closeDatabase();
    }

    @Test
    public void videoStreamAndBackgroundAudioPlayInTheirPlayersAndEndWithTheirMedia() throws Exception {
        activity = Screen.start(folder.newFolder("storage"), "a.jpg");
        copy("/media/clip.mp4", "clip.mp4");
        final long clip = playlist(MusicType.VIDEO, file("clip.mp4"), file("a.jpg"));
        final String clipUri = "file://" + FileConstants.CONTENT_PATH + "clip.mp4";

        // a video file plays in the view of each player type; the end of the clip ends the item
        for (VideoPlayerType type : VideoPlayerType.values()) {
            final ItemThread main = reloadWith(type);
            main.getCurrentPlaylistResolver().setPlaylist(clip);
            assertTrue(type.name(), Screen.shows("clip.mp4"));
            Screen.run(300);
            final ViewGroup panel = activity.getGuiCreator().getMainPlaylistPanel().getView();
            final long shown = System.currentTimeMillis();
            if (type == VideoPlayerType.DEFAULT_ANDROID) {
                final List<AndroidVideoViewWrapper> views = find(panel, AndroidVideoViewWrapper.class);
                assertEquals(1, views.size());
                final ShadowVideoView video = shadowOf((VideoView) views.get(0));
                assertEquals(clipUri, video.getVideoURIString());
                // the player reports the clip prepared: the view starts and the item lasts the clip (+1.5 s)
                video.setDuration(2_000);
                video.getOnPreparedListener().onPrepared(new MediaPlayer());
                assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            } else {
                // one surface view, or two texture views taking turns
                final boolean surface = type == VideoPlayerType.EXOPLAYER_SURFACE_VIEW;
                final List<View> views = find(panel, surface ? SurfaceView.class : TextureView.class);
                assertEquals(type.name(), surface ? 1 : 2, views.size());
                deliverSurfaces(views);
                assertTrue(type.name(), Screen.waitFor(3_000, () -> main.getFormattedPosition().endsWith("/ 00:00:02)")));
            }
            // the item is 30 s long in the playlist, the clip ends it
            assertTrue(type.name(), Screen.shows("a.jpg"));
            assertTrue(type.name(), System.currentTimeMillis() - shown < 8_000);
        }

        // a stream item: ExoPlayer (the default player type) reads it from its URL
        try (LoopbackHttpServer server = new LoopbackHttpServer()) {
            final String url = server.put("/live/clip.mp4", IOUtils.toByteArray(getClass().getResourceAsStream("/media/clip.mp4")));
            final long streams = playlist(MusicType.VIDEO, new Item(url, ItemType.STREAM, "Live"), file("a.jpg"));
            final ItemThread main = reloadWith(VideoPlayerType.EXOPLAYER_TEXTURE_VIEW);
            main.getCurrentPlaylistResolver().setPlaylist(streams);
            assertTrue(Screen.shows(url));
            Screen.run(300);
            deliverSurfaces(find(activity.getGuiCreator().getMainPlaylistPanel().getView(), TextureView.class));
            assertTrue(Screen.waitFor(4_000, () -> main.getFormattedPosition().endsWith("/ 00:00:02)")));
            assertTrue(Screen.shows("a.jpg"));
        }

        // an audio playlist set for the background audio plays its files one after another
        copy("/media/tone.mp3", "one.mp3");
        copy("/media/tone.mp3", "two.mp3");
        final long music = playlist(MusicType.AUDIO, file("one.mp3"), file("two.mp3"));
        final ItemThread audio = PlatformDependentFactory.getAudioItemThread();
        audio.getCurrentPlaylistResolver().setPlaylist(music);
        assertTrue(Screen.waitFor(5_000, () -> "one.mp3".equals(audio.getLastFileName())));
        assertTrue(Screen.waitFor(3_000, () -> audio.getFormattedPosition().endsWith("/ 00:00:02)")));
        final long started = System.currentTimeMillis();
        // each file is 30 s long in the playlist; the end of the track goes on with the next one
        assertTrue(Screen.waitFor(8_000, () -> "two.mp3".equals(audio.getLastFileName())));
        assertTrue(System.currentTimeMillis() - started < 6_000);
    }

    /**
     * Sets the player type and rebuilds the layout (each panel reads the type once).
     *
     * @return item thread of the new main panel, once it plays
     */
    private static ItemThread reloadWith(final VideoPlayerType type) throws InterruptedException {
        UserSettings.VIDEO_PLAYER_TYPE.setValue(type);
        PlatformDependentFactory.reloadScreenLayout();
        assertTrue(Screen.waitFor(5_000, () -> PlatformDependentFactory.getMainItemThread().getLastFileName() != null));
        return PlatformDependentFactory.getMainItemThread();
    }

    private static void copy(final String resource, final String name) throws Exception {
        Files.copy(VideoItemsTest.class.getResourceAsStream(resource), new File(FileConstants.CONTENT_PATH, name).toPath());
    }

    /**
     * What a device's window does for a video view on screen: gives it a surface to draw into.
     */
    private static void deliverSurfaces(final List<? extends View> views) {
        for (View view : views) {
            if (view instanceof TextureView) {
                ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 36);
            } else {
                final ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                final Surface surface = new Surface(new SurfaceTexture(0));
                final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                        new Class<?>[] {SurfaceHolder.class},
                        (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : method.invoke(fake, args));
                for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }
}
