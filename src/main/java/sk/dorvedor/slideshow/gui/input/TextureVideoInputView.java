/*
 * Shows live camera or HDMI input on a TextureView, and draws a black "no input signal" poster
 * when nothing is playing. showInternal sends one fixed id to the HDMI receiver manager and every
 * other id to camera2. The camera path opens the device and, from nested callbacks, picks an
 * output size and FPS range, sets the view transform and starts a repeating preview request. The
 * HDMI path prepares the manager, picks a preview size and frame rate, and plays into the view's
 * SurfaceTexture. Each failure path calls stop() and then reports the current playId to the error
 * listener; the inherited cameraDevice and hdmiManager fields hold whichever source is active.
 */
package sk.dorvedor.slideshow.gui.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.tordalia.hardware.HDMIRxParameters;
import com.tordalia.hardware.HDMIRxStatus;
import com.tordalia.hardware.RtkHDMIRxManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.gui.EGLPosterRenderer;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.MediaUtilsImpl;
import sk.dorvedor.slideshow.utils.Rectangle;

/**
 * Video view for displaying camera and HDMI input directly on screen.
 */
public class TextureVideoInputView extends VideoInputViewImpl {

    private static final Logger LOG = LoggerFactory.getLogger(TextureVideoInputView.class);
    /**
     * Shared generator used only to place the "no input signal" text at a random spot.
     */
    private static final Random RANDOM = new Random();

    private final TextureView textureView;
    /**
     * Read once from user settings in the constructor, so a later change to the setting does not
     * affect an existing view.
     */
    private final ScaleType scaleType;

    /**
     * Where the "no input signal" text was last drawn; with the timestamp it keeps the text in
     * place across redraws that come less than four seconds apart.
     */
    private Rectangle lastNoSignalRectangle;
    /**
     * -1 until the first poster is drawn; the null rectangle alone already forces the first
     * placement.
     */
    private long lastNoSignalRectangleTimestamp = -1;

    public TextureVideoInputView(TextureView textureView) {
        this.scaleType = UserSettings.IMAGE_SCALE_TYPE.getEnum(ScaleType.class);
        this.textureView = textureView;
        // The view stays hidden until showInternal makes it visible, and hide() hides it again.
        this.textureView.setVisibility(View.GONE);
    }

    /**
     * Chooses the allowed range with the highest upper bound, taking the widest range on a tie,
     * and returns null when the camera lists none. Bounds above 1000 are divided by 1000 only for
     * the checks, so [15000,30000] is judged as 15-30 but the original range is returned. Fixed
     * ranges and ranges outside 2-60 are skipped. For [15,15],[15,30],[7,30],[30,30]: [15,15] is
     * skipped, [15,30] is taken, [7,30] replaces it (same upper, width 23 ≥ 15), and [30,30] is
     * skipped, so the result is [7,30].
     */
    private static Range<Integer> getOptimalFpsRange(CameraCharacteristics characteristics, String id) {
        Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges == null || fpsRanges.length == 0) {
            return null;
        }
        Range<Integer> bestRange = null;
        for (Range<Integer> range : fpsRanges) {
            int lower = range.getLower();
            int upper = range.getUpper();
            if (upper > 1_000) {
                lower /= 1_000;
                upper /= 1_000;
            }
            if (lower == upper) {
                continue;
            }
            if (lower < 2 || upper > 60) {
                continue;
            }
            // Later candidates win ties, because the checks use >= rather than >.
            if (bestRange == null || (upper >= bestRange.getUpper() && (upper - lower) >= (bestRange.getUpper() - bestRange.getLower()))) {
                bestRange = range;
            }
        }
        LOG.trace("Using FPS range {} out of {} for camera '{}'", bestRange, Arrays.toString(fpsRanges), id);
        return bestRange;
    }

    /**
     * Picks the camera output size for the SurfaceTexture and sets the view transform to match;
     * throws CantShowException when the camera offers no SurfaceTexture sizes.
     */
    private Size setUpCameraOutputs(CameraCharacteristics characteristics, String id) throws CantShowException {
        boolean swappedDimensions = hasSwappedDimensions(characteristics);
        // The view's aspect ratio is flipped when exactly one of these holds: the view is rotated
        // by 90 or 270, or the sensor is mounted at 90 or 270. For example, rotation 90 with a
        // sensor at 90 gives true XOR true = false, so the two quarter turns cancel.
        boolean swapAspectRatio = (lastRotation != 0 && lastRotation != 180) ^ swappedDimensions;

        Size[] resolutions = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class);
        if (resolutions == null || resolutions.length == 0) {
            throw new CantShowException("Camera '" + id + "' doesn't support outputting video on screen");
        }

        float textureViewWidth = textureView.getWidth();
        float textureViewHeight = textureView.getHeight();
        float aspectRatio = swapAspectRatio
                ? textureViewHeight / textureViewWidth
                : textureViewWidth / textureViewHeight;

        // Prefer biggest
        Size result = resolutions[0];
        // The loop switches to a size that is larger in either dimension. It does not require both
        // dimensions to be larger.
        for (Size resolution : resolutions) {
            if (resolution.getWidth() > result.getWidth() || resolution.getHeight() > result.getHeight()) {
                result = resolution;
            }
        }

        float bestAspectRatio = (float) result.getWidth() / result.getHeight();
        // Among smaller resolutions still bigger than screen, prefer the closest aspect ratio
        for (Size resolution : resolutions) {
            if (resolution.getWidth() >= result.getWidth() && resolution.getHeight() >= result.getHeight()) {
                continue;
            }
            if (resolution.getWidth() <= (swapAspectRatio ? textureViewHeight : textureViewWidth)
                    || resolution.getHeight() <= (swapAspectRatio ? textureViewWidth : textureViewHeight)) {
                continue;
            }
            float newAspectRatio = (float) resolution.getWidth() / resolution.getHeight();
            if (Math.abs(newAspectRatio - aspectRatio) < Math.abs(bestAspectRatio - aspectRatio)) {
                result = resolution;
                bestAspectRatio = newAspectRatio;
            }
        }

        // The sensor's output is turned a quarter turn relative to the display here, so width and
        // height are swapped before the scale matrix is computed.
        int width = swappedDimensions ? result.getHeight() : result.getWidth();
        int height = swappedDimensions ? result.getWidth() : result.getHeight();
        LOG.trace("Using resolution: width={}, height={} for camera '{}', swappedDimensions={}", width, height, id, swappedDimensions);

        setScaleMatrix(textureViewWidth, textureViewHeight, width, height);
        return result;
    }

    /**
     * Returns the supported preview size that exactly matches the incoming resolution. If there is
     * none, it returns the last supported size, and if the list is empty or its last entry is
     * null, it returns null. For example, input 1920x1080 with supported [720x480, 1280x720] gives
     * 1280x720.
     */
    private RtkHDMIRxManager.Size getSupportedPreviewSize(HDMIRxParameters parameters, int width, int height) {
        List<RtkHDMIRxManager.Size> list = parameters.getSupportedPreviewSizes();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null && width == list.get(i).width && height == list.get(i).height) {
                    return new RtkHDMIRxManager.Size(list.get(i).width, list.get(i).height);
                }
            }
            if (list.get(list.size() - 1) != null) {
                return new RtkHDMIRxManager.Size(list.get(list.size() - 1).width, list.get(list.size() - 1).height);
            }
        }
        return null;
    }

    /**
     * Forwards an HDMI input event to the given view.
     */
    public static void handleHdmiEvent(TextureVideoInputView instance, String id, int volume, int event, int value) {
        instance.onHdmiEvent(id, volume, event, value);
    }

    private boolean hasSwappedDimensions(CameraCharacteristics characteristics) {
        int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return orientation == 90 || orientation == 270;
    }

    /**
     * Events 3 and 1, or event 2 with value 0, stop playback and report an error. Event 2 with
     * value 1 (re)starts playback, and every other event is only logged.
     */
    private void onHdmiEvent(String id, int volume, int event, int value) {
        LOG.debug("Received HDMI input event={}, value={}", event, value);
        if (event == 3 || event == 1 || (event == 2 && value == 0)) {
            stop();
            onErrorListener.accept(this.playId);
        } else if (event == 2 && value == 1) {
            playHdmi(id, volume);
        }
    }

    /**
     * Plays HDMI input into the view's surface only if the receiver is plugged in and reports
     * status 1; in any other state it only logs and returns. A nonzero result from open, or any
     * exception during setup, leads to stop() and an error report. videoInput is set only after
     * playback starts, so show() does not treat a half-started input as already running.
     */
    private void playHdmi(String id, int volume) {
        if (hdmiManager != null && hdmiManager.isHDMIRxPlugged()) {
            HDMIRxStatus status = hdmiManager.getHDMIRxStatus();
            if (status == null || status.status != 1) {
                LOG.debug("HDMI input is not plugged in or ready");
                return;
            }
            final String packageName = ContextHolder.CONTEXT.getApplicationContext().getPackageName();
            int ret = hdmiManager.open(packageName);
            if (ret != 0) {
                LOG.error("Opening HDMI input failed: {}", ret);
                stop();
                onErrorListener.accept(this.playId);
                return;
            }
            HDMIRxParameters params = hdmiManager.getParameters();
            HDMIRxParameters finalParam = new HDMIRxParameters();
            // Prefers the resolution the source reports. When no size is found, no preview size is
            // set and the view keeps its current transform.
            RtkHDMIRxManager.Size size = getSupportedPreviewSize(params, status.width, status.height);
            if (size != null) {
                finalParam.setPreviewSize(size.width, size.height);
                setScaleMatrix(textureView.getWidth(), textureView.getHeight(), size.width, size.height);
            }
            finalParam.setPreviewFrameRate(getSupportedPreviewFrameRate(params));

            try {
                hdmiManager.setPreviewDisplay3(textureView.getSurfaceTexture());
                hdmiManager.setParameters(finalParam);
                hdmiManager.play();
                // The second argument turns audio on only for a nonzero volume. The volume value
                // itself is not passed on here.
                hdmiManager.setPlayback(true, volume != 0);
                videoInput = id;
            } catch (Exception e) {
                LOG.error("Error while setting up HDMI input playback", e);
                stop();
                onErrorListener.accept(this.playId);
            }
        } else {
            LOG.debug("HDMI input is not ready");
        }
    }

    /**
     * TextureView stretches the content to fill the view, so this matrix undoes the stretch as the
     * scale type requires. The image is scaled about the view centre, mirrored by negating X, and
     * then rotated about the centre by lastRotation. FIT_CENTER with a 1920x1080 view and 640x480
     * image: scaleX=3 and scaleY=2.25, so min=2.25, giving final scales 0.75 and 1. That draws a
     * 1440x1080 area, which is 4:3. CENTER_CROP on the same input uses max=3, giving 1 and about
     * 1.33.
     */
    private void setScaleMatrix(float textureViewWidth, float textureViewHeight, int cw, int ch) {
        final Matrix matrix = new Matrix();
        // A 90 or 270 rotation swaps the view's axes relative to the content, so the cases below
        // correct for the swapped ratio.
        final boolean swapAspectRatio = lastRotation != 0 && lastRotation != 180;

        float scaleX = 1;
        float scaleY = 1;
        switch (scaleType) {
            case FIT_XY:
                if (swapAspectRatio) {
                    scaleX = textureViewHeight / textureViewWidth;
                    scaleY = textureViewWidth / textureViewHeight;
                }
                break;
            case CENTER:
                // Shows the image at its own pixel size. For example, 1280x720 in a 1920x1080 view
                // scales by about 0.667 on both axes.
                scaleX = cw / textureViewWidth;
                scaleY = ch / textureViewHeight;
                break;
            case FIT_CENTER:
                scaleX = textureViewWidth / (float) cw;
                scaleY = textureViewHeight / (float) ch;
                float minScale = Math.min(scaleX, scaleY);
                if (swapAspectRatio) {
                    float imageAspectRatio = cw / (float) ch;
                    float screenAspectRatio = textureViewHeight / textureViewWidth;
                    if (imageAspectRatio > screenAspectRatio) {
                        float b = Math.min(textureViewWidth / textureViewHeight, imageAspectRatio);
                        minScale /= b;
                    } else {
                        float b = Math.max(textureViewWidth / textureViewHeight, imageAspectRatio);
                        minScale *= b;
                    }
                }
                scaleX = minScale / scaleX;
                scaleY = minScale / scaleY;
                break;
            case CENTER_CROP:
                scaleX = textureViewWidth / (float) cw;
                scaleY = textureViewHeight / (float) ch;
                float maxScale = Math.max(scaleX, scaleY);
                if (swapAspectRatio) {
                    float imageAspectRatio = cw / (float) ch;
                    float screenAspectRatio = textureViewHeight / textureViewWidth;
                    if (imageAspectRatio < screenAspectRatio) {
                        float b = Math.max(textureViewWidth / textureViewHeight, imageAspectRatio);
                        maxScale /= b;
                    } else {
                        float b = Math.min(textureViewWidth / textureViewHeight, imageAspectRatio);
                        maxScale *= b;
                    }
                }
                scaleX = maxScale / scaleX;
                scaleY = maxScale / scaleY;
                break;
        }
        if (lastMirror) {
            scaleX = -scaleX;
        }
        float cx = textureViewWidth / 2;
        float cy = textureViewHeight / 2;
        matrix.setScale(scaleX, scaleY, cx, cy);
        matrix.postRotate(lastRotation, cx, cy);

        LOG.trace("Video input scaling: type={}, rotate={}, viewWidth={}, viewHeight={}, imageWidth={}, imageHeight={}, scaleX={}, scaleY={}",
                scaleType, lastRotation, textureViewWidth, textureViewHeight, cw, ch, scaleX, scaleY);
        textureView.setTransform(matrix);
    }

    /**
     * Opens the camera asynchronously; the camera setup continues in CameraStateCallback. With a
     * null handler, the callbacks run on the calling thread's looper.
     */
    private void showCamera(String id) throws CameraAccessException {
        CameraManager manager = (CameraManager) ContextHolder.CONTEXT.getSystemService(Context.CAMERA_SERVICE);
        // Used only in the log message, to tell a missing camera apart from a failure on a known
        // one.
        boolean idFound = Arrays.asList(manager.getCameraIdList()).contains(id);
        //noinspection MissingPermission
        try {
            manager.openCamera(id, new CameraStateCallback(manager, id), null);
        } catch (Exception e) {
            LOG.warn("Camera '{}' was not found, check if it is connected (knownCamera={}): {}", id, idFound, e.toString());
            throw e;
        }
    }

    /**
     * Needs the view's SurfaceTexture, so it reports an error at once if the view has not yet
     * created one. The manager is released and then prepared before use, and its listener sends
     * later plug events through onHdmiEvent. Those events can start playback even if the first
     * playHdmi call found no signal.
     */
    private void showHdmi(String id, int volume) {
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        if (surfaceTexture == null) {
            LOG.warn("Surface texture is not ready yet");
            onErrorListener.accept(this.playId);
            return;
        }
        hdmiManager = new RtkHDMIRxManager();
        hdmiManager.release();
        hdmiManager.prepare();
        hdmiManager.setListener((event, value) -> onHdmiEvent(id, volume, event, value));
        playHdmi(id, volume);
    }

    /**
     * Resets the transform and renders a black poster with the "no input signal" text through EGL
     * into the SurfaceTexture. Nothing is drawn while the view has no texture. wasCleared is set
     * only when rendering succeeds.
     */
    @Override
    protected void clearSurface() {
        textureView.setTransform(new Matrix());
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        if (surfaceTexture != null) {
            final int width = textureView.getWidth();
            final int height = textureView.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width, height, paint);

            paint.setColor(Color.DKGRAY);
            paint.setTextSize((float) height / 12);
            long ts = System.currentTimeMillis();
            // The text box is width/3 by height/3 and its left edge falls in [width/9, 5*width/9),
            // so it always stays inside the view. For width 1920 the left edge falls in [213,
            // 1066) and the right edge stays below 1706. It moves only when more than 4000 ms have
            // passed since the last placement.
            if (lastNoSignalRectangle == null || Math.abs(ts - lastNoSignalRectangleTimestamp) > 4000) {
                lastNoSignalRectangle = new Rectangle(
                        RANDOM.nextInt((width * 4) / 9) + (width / 9),
                        RANDOM.nextInt((height * 4) / 9) + (height / 9),
                        width / 3,
                        height / 3);
                lastNoSignalRectangleTimestamp = ts;
            }
            MediaUtilsImpl.drawTextInRectangle(canvas,
                    Localization.getString("no_input_signal"),
                    paint,
                    lastNoSignalRectangle.copy());

            try {
                new EGLPosterRenderer(bitmap, surfaceTexture).run();
                wasCleared = true;
            } catch (Exception e) {
                LOG.error("Can't clear surface", e);
            }
        }
    }

    @Override
    public void hide() {
        stop();
        textureView.setVisibility(View.GONE);
    }

    /**
     * The view is made visible before either path starts, because both paths need its
     * SurfaceTexture. Only the exact HDMI id string selects HDMI; Error is caught there as well as
     * Exception, so a failure in the HDMI manager still ends in stop() and an error report.
     */
    @Override
    protected void showInternal(String id, int volume) {
        textureView.setVisibility(View.VISIBLE);
        if (id.equals("HdmiIN-RTD1619DK")) {
            try {
                showHdmi(id, volume);
            } catch (Exception | Error e) {
                LOG.warn("Can't setup HDMI input", e);
                stop();
                onErrorListener.accept(this.playId);
            }
        } else {
            try {
                showCamera(id);
            } catch (Exception e) {
                LOG.warn("Can't setup camera input", e);
                stop();
                onErrorListener.accept(this.playId);
            }
        }
    }

    /**
     * Starts the repeating preview once the session is configured. videoInput is set to the device
     * id only after the request is accepted.
     */
    private class CameraCaptureStateCallback extends CameraCaptureSession.StateCallback {

        private final CaptureRequest.Builder captureRequestBuilder;

        public CameraCaptureStateCallback(CaptureRequest.Builder captureRequestBuilder) {
            this.captureRequestBuilder = captureRequestBuilder;
        }

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // Set default autofocus mode
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

            // Start capture request
            try {
                cameraCaptureSession.setRepeatingRequest(
                        captureRequestBuilder.build(),
                        new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                                // Failures after stop() has cleared the device are ignored, and
                                // only REASON_ERROR ends playback. Other reasons, such as a flush
                                // while the session closes, are only logged.
                                if (cameraDevice != null) {
                                    LOG.warn("Camera capture failed, reason={}", failure.getReason());
                                    if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                                        stop();
                                        onErrorListener.accept(playId);
                                    }
                                }
                            }
                        },
                        null);
                videoInput = cameraCaptureSession.getDevice().getId();
            } catch (CameraAccessException e) {
                LOG.error("Can't start camera preview", e);
                stop();
                onErrorListener.accept(playId);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            LOG.error("Camera configuration failed");
            // Acts only for a session of the current device, so a stale session from a camera that
            // was already replaced does not stop the new one.
            if (cameraCaptureSession.getDevice() == cameraDevice) {
                stop();
                onErrorListener.accept(playId);
            }
        }
    }

    /**
     * Drives camera setup after openCamera. The device is stored first, so that stop() on any
     * later failure closes it.
     */
    private class CameraStateCallback extends CameraDevice.StateCallback {

        private final CameraManager cameraManager;
        private final String cameraId;

        public CameraStateCallback(CameraManager cameraManager, String cameraId) {
            this.cameraManager = cameraManager;
            this.cameraId = cameraId;
        }

        @Override
        public void onOpened(@SuppressWarnings("NullableProblems") CameraDevice cameraDevice) {
            TextureVideoInputView.this.cameraDevice = cameraDevice;
            try {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

                // Get size for output and set up scaling of the view
                Size outputSize = setUpCameraOutputs(cameraCharacteristics, cameraId);

                // Create capture request builder
                final CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                // Set default modes
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

                // Set FPS range
                Range<Integer> fpsRange = getOptimalFpsRange(cameraCharacteristics, cameraId);
                if (fpsRange != null) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                }

                // Set size for image output and finally start capture session
                SurfaceTexture texture = textureView.getSurfaceTexture();
                // The buffer size is set before the Surface and session are created, so the camera
                // delivers frames at the chosen size rather than the view's size.
                texture.setDefaultBufferSize(outputSize.getWidth(), outputSize.getHeight());
                Surface surface = new Surface(texture);
                captureRequestBuilder.addTarget(surface);
                // The same Surface is both the request target and the only session output, because
                // camera2 requires every target to be one of the session's outputs.
                cameraDevice.createCaptureSession(
                        Collections.singletonList(surface),
                        new CameraCaptureStateCallback(captureRequestBuilder),
                        null);
            } catch (Exception e) {
                LOG.error("Can't prepare camera preview", e);
                stop();
                onErrorListener.accept(playId);
            }
        }

        @Override
        public void onDisconnected(@SuppressWarnings("NullableProblems") CameraDevice cameraDevice) {
            // This closes the device without clearing the field or calling the error listener. A
            // later stop() closes it again and clears the surface.
            cameraDevice.close();
        }

        @Override
        public void onError(@SuppressWarnings("NullableProblems") CameraDevice cameraDevice, int i) {
            // The device is always closed, but stop() and the error report run only when it is the
            // current device, so errors from a replaced camera are silent.
            cameraDevice.close();
            if (cameraDevice == TextureVideoInputView.this.cameraDevice) {
                LOG.error("Camera error: {}", i);
                stop();
                onErrorListener.accept(playId);
            }
        }

    }
}
