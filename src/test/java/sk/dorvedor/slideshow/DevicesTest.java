package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.face.FaceDetectionService;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.serial.SerialServiceHolder;

/**
 * The devices of the running app on this machine's stand-ins, and its reload: the camera's face
 * detection (Robolectric's camera, giving preview frames), the serial port (no USB adapter can be
 * attached), and a reload request restarting the app through ProcessPhoenix. Playback goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DevicesTest.ShadowPreviewCamera.class, DevicesTest.ShadowJpegYuvImage.class})
public class DevicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Client admin;

    @After
    public void stop() {
        FaceDetectionService.stop();
        DatabaseManager.closeDatabase();
    }

    private Reply get(final String path) throws Exception {
        return UiLoop.call(() -> admin.get(path));
    }

    private JSONObject result(final String path) throws Exception {
        final Reply reply = get(path);
        assertEquals(reply.body, 200, reply.code);
        final JSONObject json = new JSONObject(reply.body);
        assertTrue(reply.body, json.getBoolean("success"));
        return json.optJSONObject("result");
    }

    /** Tells whether the main panel goes on to the next file (every 2 s here, after the first). */
    private static boolean keepsPlaying() throws InterruptedException {
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        final String shown = main.getLastFileName();
        return Screen.waitFor(12_000, () -> !shown.equals(main.getLastFileName()));
    }

    @Test
    public void cameraSerialPortAndReload() throws Exception {
        final SlideshowActivity activity = Screen.start(folder.newFolder("storage"), "a.jpg", "b.jpg");
        admin = UiLoop.call(() -> WebTestServer.login("admin", "admin"));
        final Long playing = PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver().getCurrentPlaylist().getId();
        ContentDao.getInstance().updateLength(playing, 0, 2);
        final String script = "triggers['FACE_DETECTION'].push(function() {"
                + " apiService.process('volume/set', {volPercentage: '' + (40 + facesCount)}, true); return 1; });\n";
        assertEquals(200, UiLoop.call(() -> admin.post("/triggers", "code", script, "workspace", "{}")).code);

        // face detection: without the camera permission, then without a camera, it does not run
        assertNull(FaceDetectionService.getResults());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        result("/ajax/facedetection/restart");
        assertNull(FaceDetectionService.getResults());

        // with a front camera it takes a frame, counts its faces (none in a grey frame), keeps the
        // image for the face detection page and fires the FACE_DETECTION trigger
        final Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        result("/ajax/facedetection/restart");
        assertTrue(Screen.waitFor(10_000, () -> FaceDetectionService.getResults() != null
                && !FaceDetectionService.getResults().isEmpty()));
        assertEquals(0, result("/ajax/facedetection/last").getInt("facesCount"));
        assertEquals("640 x 480", FaceDetectionService.getLastImageSize());
        final String svg = get("/face_detection/image.svg").body;
        assertTrue(svg, svg.startsWith("<svg") && svg.contains("data:image/jpeg;base64,/9j/"));
        assertTrue(Screen.waitFor(5_000, () -> VolumeManager.getCurrentVolumePercentage() == 40));
        assertTrue(get("/face_detection").body.contains("640 x 480"));
        assertTrue(keepsPlaying());

        // a pause without a stop (a dialog over the screen) and the resume after it leave it counting
        final int counted = FaceDetectionService.getResults().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertTrue(Screen.waitFor(15_000, () -> FaceDetectionService.getResults().size() > counted));

        // serial port: no USB serial adapter is found and the hardware page says so; after a hardware
        // driver definition appears, the restarted connection leaves the port to the driver
        assertEquals("No USB serial port found", SerialServiceHolder.getState());
        assertTrue(get("/about_hardware").body.contains("No USB serial port found"));
        Files.write(new File(FileConstants.HARDWARE_DRIVER_FILE).toPath(), ("{\"communication\": {\"baudrate\": 9600,"
                + " \"path\": \"\"}, \"encoding\": \"TEXT\", \"commands\": []}").getBytes(StandardCharsets.UTF_8));
        assertEquals("/about_hardware", get("/serialMqtt/reload").header("Location"));
        assertEquals("Not started", SerialServiceHolder.getState());
        assertTrue(keepsPlaying());

        // reload: the web page's button asks Android at once (through ProcessPhoenix) to end this
        // process and start the launcher activity again; the API answers first and asks a second
        // later; key R asks too
        shadowOf(activity).clearNextStartedActivities();
        get("/ajax/reload");
        assertRebirth(shadowOf(activity).getNextStartedActivity());
        final Reply api = UiLoop.call(() -> admin.post("/ajax/reload"));
        assertTrue(api.body, new JSONObject(api.body).getBoolean("success"));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(Screen.waitFor(5_000, () -> shadowOf(activity).peekNextStartedActivity() != null));
        assertRebirth(shadowOf(activity).getNextStartedActivity());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        assertRebirth(shadowOf(activity).getNextStartedActivity());
    }

    private static void assertRebirth(final Intent intent) {
        assertEquals(ProcessPhoenix.class.getName(), intent.getComponent().getClassName());
        final List<Intent> restart = intent.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(1, restart.size());
        assertEquals(StartupActivity.class.getName(), restart.get(0).getComponent().getClassName());
        assertEquals(Process.myPid(), intent.getIntExtra("phoenix_main_process_pid", -1));
    }

    /**
     * Robolectric's camera, delivering preview frames while it previews as a camera does: grey
     * NV21 frames of the preview size, on the looper of the thread that started the preview.
     */
    @Implements(Camera.class)
    public static class ShadowPreviewCamera extends ShadowCamera {

        @Override
        @Implementation
        protected void startPreview() {
            super.startPreview();
            final Camera.Size size = getParameters().getPreviewSize();
            final byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 0x80);
            final Handler handler = new Handler(Looper.myLooper());
            for (int i = 0; i < 20; i++) {
                handler.post(() -> invokePreviewCallback(frame));
            }
        }
    }

    /**
     * The device's YUV to JPEG encoder, which Robolectric lacks: encodes the luminance of the frame
     * as a grey JPEG.
     */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuvImage {

        @RealObject
        private YuvImage yuv;

        @Implementation
        protected boolean compressToJpeg(final Rect rectangle, final int quality, final OutputStream stream) {
            final int[] pixels = new int[rectangle.width() * rectangle.height()];
            for (int y = 0; y < rectangle.height(); y++) {
                for (int x = 0; x < rectangle.width(); x++) {
                    final int luminance = yuv.getYuvData()[(rectangle.top + y) * yuv.getWidth() + rectangle.left + x] & 0xFF;
                    pixels[y * rectangle.width() + x] = 0xFF000000 | luminance * 0x010101;
                }
            }
            return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
