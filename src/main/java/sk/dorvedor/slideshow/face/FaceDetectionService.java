package sk.dorvedor.slideshow.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Counts the faces of the audience with the camera (front camera if there is one). Every 10 s one
 * preview frame is taken and searched with Android's FaceDetector; the results of the last hour
 * are kept and each round fires the FACE_DETECTION trigger. Without a camera or the camera
 * permission the service does not run and reports no results and no image.
 */
public class FaceDetectionService {

    private static final Logger LOG = LoggerFactory.getLogger(FaceDetectionService.class);
    private static final long INTERVAL_MS = 10000L;
    private static final int MAX_RESULTS = 360;
    private static final int MAX_FACES = 10;
    /**
     * Preview frames skipped after the camera opens, so that the exposure can settle.
     */
    private static final int SKIPPED_FRAMES = 15;

    /**
     * Oldest first; also the lock for the last-image fields.
     */
    private static final LinkedList<FaceDetectionResult> RESULTS = new LinkedList<>();
    private static volatile boolean available;
    private static byte[] lastJpeg;
    private static int lastWidth;
    private static int lastHeight;
    private static List<RectF> lastFaces = Collections.emptyList();
    private static Worker worker;

    private FaceDetectionService() {
    }

    /**
     * (Re)starts the detection when a camera and the camera permission are available.
     */
    public static synchronized void start() {
        stop();
        if (!PlatformDependentFactory.hasCameraPermission()) {
            LOG.info("Face detection not started, camera permission is not granted");
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            LOG.info("Face detection not started, no camera available");
            return;
        }
        available = true;
        worker = new Worker();
    }

    public static synchronized void stop() {
        if (worker != null) {
            worker.quit();
            worker = null;
        }
    }

    /**
     * @return all kept results, oldest first, or null when the detection never ran
     */
    public static List<FaceDetectionResult> getResults() {
        synchronized (RESULTS) {
            return available ? new ArrayList<>(RESULTS) : null;
        }
    }

    /**
     * Results counted back from the newest (index 0), from fromIndex inclusive to toIndex
     * exclusive, oldest first.
     *
     * @return the results, or null when the detection never ran
     */
    public static List<FaceDetectionResult> getResults(final int fromIndex, final int toIndex) {
        synchronized (RESULTS) {
            if (!available) {
                return null;
            }
            final int size = RESULTS.size();
            final int from = Math.max(0, Math.min(size, size - toIndex));
            final int to = Math.max(from, Math.min(size, size - fromIndex));
            return new ArrayList<>(RESULTS.subList(from, to));
        }
    }

    /**
     * @param index 0 for the newest result, 1 for the one before, ...
     * @return the result or null when there is none
     */
    public static FaceDetectionResult getResult(final int index) {
        synchronized (RESULTS) {
            final int position = RESULTS.size() - 1 - index;
            return index >= 0 && position >= 0 ? RESULTS.get(position) : null;
        }
    }

    /**
     * Averages of the kept results.
     *
     * @return map with facesCount, largestFace, eyesOpened and results (their number), or null
     *         when there are no results
     */
    public static Map<String, Object> getStatistics() {
        synchronized (RESULTS) {
            if (RESULTS.isEmpty()) {
                return null;
            }
            float faces = 0;
            float largest = 0;
            float eyes = 0;
            for (FaceDetectionResult result : RESULTS) {
                faces += result.getFacesCount();
                largest += result.getLargestFace();
                eyes += result.getEyesOpened();
            }
            final int count = RESULTS.size();
            final Map<String, Object> statistics = new HashMap<>();
            statistics.put("facesCount", faces / count);
            statistics.put("largestFace", largest / count);
            statistics.put("eyesOpened", eyes / count);
            statistics.put("results", count);
            return statistics;
        }
    }

    /**
     * @return size of the last image as "width x height", or null when there is none
     */
    public static String getLastImageSize() {
        synchronized (RESULTS) {
            return lastJpeg != null ? lastWidth + " x " + lastHeight : null;
        }
    }

    /**
     * The last camera image with the found faces framed, as SVG.
     *
     * @return SVG data, empty when there is no image
     */
    public static byte[] getLastImage() throws IOException {
        synchronized (RESULTS) {
            if (lastJpeg == null) {
                return new byte[0];
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream(lastJpeg.length * 4 / 3 + 1024);
            try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                writer.write(String.format(Locale.US, "<svg xmlns='http://www.w3.org/2000/svg'"
                        + " xmlns:xlink='http://www.w3.org/1999/xlink' width='%1$d' height='%2$d' viewBox='0 0 %1$d %2$d'>"
                        + "<image width='%1$d' height='%2$d' xlink:href='data:image/jpeg;base64,", lastWidth, lastHeight));
                writer.write(Base64.encodeToString(lastJpeg, Base64.NO_WRAP));
                writer.write("'/>");
                for (RectF face : lastFaces) {
                    writer.write(String.format(Locale.US, "<rect x='%.1f' y='%.1f' width='%.1f' height='%.1f'"
                            + " fill='none' stroke='red' stroke-width='3'/>", face.left, face.top, face.width(), face.height()));
                }
                writer.write("</svg>");
            }
            return out.toByteArray();
        }
    }

    private static void detect(final byte[] nv21, final int width, final int height) {
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 80, jpeg);
        final byte[] jpegBytes = jpeg.toByteArray();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
        // FaceDetector needs an RGB_565 bitmap of even width.
        final int evenWidth = bitmap.getWidth() & ~1;
        if (evenWidth != bitmap.getWidth()) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, evenWidth, bitmap.getHeight());
        }
        final FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        final int count = new FaceDetector(evenWidth, bitmap.getHeight(), MAX_FACES).findFaces(bitmap, faces);
        bitmap.recycle();

        float largestFace = 0;
        int eyesOpened = 0;
        final List<RectF> faceRects = new ArrayList<>(count);
        final PointF midPoint = new PointF();
        for (int i = 0; i < count; i++) {
            // A face is about two eye distances wide.
            final float faceWidth = 2 * faces[i].eyesDistance();
            largestFace = Math.max(largestFace, faceWidth * 100F / evenWidth);
            if (faces[i].confidence() >= FaceDetector.Face.CONFIDENCE_THRESHOLD) {
                eyesOpened++;
            }
            faces[i].getMidPoint(midPoint);
            faceRects.add(new RectF(midPoint.x - faceWidth / 2, midPoint.y - faceWidth / 2,
                    midPoint.x + faceWidth / 2, midPoint.y + faceWidth * 0.7F));
        }

        synchronized (RESULTS) {
            RESULTS.add(new FaceDetectionResult(new Date(), count, largestFace, eyesOpened));
            if (RESULTS.size() > MAX_RESULTS) {
                RESULTS.removeFirst();
            }
            lastJpeg = jpegBytes;
            lastWidth = width;
            lastHeight = height;
            lastFaces = faceRects;
        }
        TriggerProcessor.evaluate(TriggerProcessor.EventCode.FACE_DETECTION, MapConstructor.create(
                "facesCount", count, "largestFace", largestFace, "eyesOpened", eyesOpened));
    }

    /**
     * Takes one frame per round on its own thread; the camera is open only while a frame is taken,
     * so other users of the camera can get it in between.
     */
    private static class Worker implements Camera.PreviewCallback {

        private final HandlerThread thread = new HandlerThread("FaceDetection");
        private final Handler handler;
        private Camera camera;
        private int frames;

        Worker() {
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(this::capture);
        }

        void quit() {
            handler.removeCallbacksAndMessages(null);
            handler.post(this::releaseCamera);
            thread.quitSafely();
        }

        private void capture() {
            try {
                camera = Camera.open(findCameraId());
                camera.setPreviewTexture(new SurfaceTexture(0));
                frames = 0;
                // Callbacks come to this thread's looper, because the camera was opened here.
                camera.setPreviewCallback(this);
                camera.startPreview();
            } catch (Exception e) {
                LOG.warn("Can't take camera image: {}", e.toString());
                releaseCamera();
                handler.postDelayed(this::capture, INTERVAL_MS);
            }
        }

        @Override
        public void onPreviewFrame(final byte[] data, final Camera frameCamera) {
            if (++frames < SKIPPED_FRAMES) {
                return;
            }
            try {
                final Camera.Size size = frameCamera.getParameters().getPreviewSize();
                releaseCamera();
                detect(data, size.width, size.height);
            } catch (Exception e) {
                LOG.warn("Face detection failed", e);
                releaseCamera();
            }
            handler.postDelayed(this::capture, INTERVAL_MS);
        }

        private void releaseCamera() {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }

        private static int findCameraId() {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return id;
                }
            }
            return 0;
        }
    }
}
