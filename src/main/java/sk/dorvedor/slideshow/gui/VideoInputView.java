/*
 * Plays a live video input into a TextureView: an HDMI receiver through RtkHDMIRxManager when the
 * source id is the fixed HDMI id, and a camera2 device for any other id. show() tears down the
 * previous stream with stopInput() and starts the new one. Camera setup then continues
 * asynchronously through CameraStateCallback.onOpened, chooseSize and
 * CameraCaptureStateCallback.onConfigured, while HDMI playback may start at once or later from a
 * manager event. Both paths scale and rotate the picture with configureTransform, and most
 * failures end in stopInput() followed by the error listener. Stopping an input paints a black "no
 * input" frame whose text position moves at most every four seconds.
 */
package sk.dorvedor.slideshow.gui;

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
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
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
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.MediaUtilsImpl;
import sk.dorvedor.slideshow.utils.Rectangle;

/**
 * A view which shows HDMI input, uses RTK HDMI Manager for HDMI and Camera on android 5+.
 *
 */
public class VideoInputView {

    /**
     * Shared by all instances; the Random only picks the position of the no-signal text.
     */
    private static final Logger logger = LoggerFactory.getLogger(VideoInputView.class);
    private static final Random random = new Random();

    /**
     * Read once when the view is constructed, so a later change of the user setting applies only
     * to new instances.
     */
    private final ScaleType scaleType = (ScaleType) UserSettings.IMAGE_SCALE_TYPE.getEnum();
    private final TextureView textureView;

    /**
     * Set only while HDMI input is in use; stopInput() releases it and nulls it.
     */
    private RtkHDMIRxManager hdmiRxManager; // HDMI
    /**
     * Assigned in CameraStateCallback.onOpened before the session is built, so a failure during
     * setup can still close the device through stopInput().
     */
    private CameraDevice cameraDevice; // Camera
    /**
     * Stays null until playback has actually started (HDMI after play(), camera in onConfigured),
     * so a failed or pending start does not make show() skip a retry with the same arguments.
     */
    private String currentSourceId;
    private int rotation;
    /**
     * Called without a null check on every error path, so setOnErrorListener must be called before
     * show().
     */
    private Runnable errorListener;
    /**
     * Cached text area, kept together with lastRectangleTime so the "no input" text jumps to a new
     * place at most every 4000 ms.
     */
    private Rectangle noSignalRectangle;
    private long lastRectangleTime = -1;
    /**
     * Set once a no-signal frame has been rendered and never cleared in this class, so afterwards
     * stopInput() with nothing open does not redraw.
     */
    private boolean blackFrameDrawn;
    /**
     * Passed to setPlayback as its second flag (mode != 0) and compared in show() to detect
     * repeated calls.
     */
    private int mode;

    /**
     * Without a TextureView the instance is inert: show() only logs a warning and hide() does
     * nothing.
     */
    public VideoInputView() {
        textureView = null;
    }

    public VideoInputView(TextureView textureView) {
        this.textureView = textureView;
        // Starts hidden; show() makes it visible.
        textureView.setVisibility(View.GONE);
    }

    /**
     * Start to playback on this screen.
     *
     * @param sourceId      source identifier, either HDMI (always 'HdmiIN-RTD1619DK') or custom camera identifier
     * @param mode          input mode, non-zero enables the second HDMI playback flag
     * @param videoRotation rotation in degrees
     */
    public void show(String sourceId, int mode, int videoRotation) {
        // Every later step draws into or transforms textureView, so nothing can be shown without
        // it.
        if (textureView == null) {
            logger.warn("Allow camera permission in the settings before using video input");
            return;
        }

        // skip if this method was called with the same parameters
        if (sourceId.equals(currentSourceId) && this.mode == mode && this.rotation == videoRotation) {
            // Example: show("0", 0, 90) twice in a row after the camera session is configured
            // returns here the second time, while changing only the rotation restarts the stream.
            return;
        }

        // stop old stream before creating a new one
        stopInput();

        // Stored before the input starts because configureTransform and chooseSize read rotation
        // and startHdmiPlayback is handed mode.
        this.mode = mode;
        this.rotation = videoRotation;

        textureView.setVisibility(View.VISIBLE);

        // Only this exact id selects HDMI; every other id is looked up in the camera list.
        if (sourceId.equals("HdmiIN-RTD1619DK")) {
            // HDMI
            try {
                setupHdmiInput(sourceId, mode);
                // Returning here also covers the case where HDMI is not plugged in yet; playback
                // then starts later from the manager listener.
                return;
            } catch (Exception | Error e) {
                logger.warn("Can't setup HDMI input", e);
            }
        } else {
            // Android video input
            try {
                CameraManager cameraManager = (CameraManager) ContextHolder.CONTEXT.getSystemService(Context.CAMERA_SERVICE);
                // An unknown camera id only logs and returns, without calling the error listener.
                if (!Arrays.asList(cameraManager.getCameraIdList()).contains(sourceId)) {
                    logger.warn("Camera '{}' was not found, check if it is connected", sourceId);
                    return;
                }
                // Opening is asynchronous; the result arrives in CameraStateCallback, and a null
                // handler makes the callbacks use the current thread's looper.
                cameraManager.openCamera(sourceId, new CameraStateCallback(cameraManager, sourceId), null);
                return;
            } catch (Exception e) {
                logger.warn("Can't setup camera input", e);
            }
        }

        // if we reached this line, something went wrong
        stopInput();
        // Reached only when an exception was caught in one of the branches above.
        errorListener.run();
    }

    /**
     * Calculate scale if video has different dimensions than view,
     * based on selected ScaleType.
     */
    private void configureTransform(float viewWidth, float viewHeight, int videoWidth, int videoHeight) {
        // TextureView first stretches the video buffer to the view size; this matrix then rescales
        // around the view centre and finally rotates.
        Matrix m = new Matrix();
        // At 90 or 270 degrees the rotated picture has the view's width and height exchanged,
        // which every scale type below corrects for.
        boolean swappedDimensions = rotation != 0 && rotation != 180;

        float scaleX = 1f;
        float scaleY = 1f;

        switch (scaleType) {
            case ORIGINAL:
                // Undoes the stretch so each video pixel maps to one view pixel, e.g. video
                // 960x540 in a 1920x1080 view gives scale 0.5 on both axes.
                scaleX = videoWidth / viewWidth;
                scaleY = videoHeight / viewHeight;
                break;
            case FIT_CENTER: {
                float ratioX = viewWidth / videoWidth;
                float ratioY = viewHeight / videoHeight;

                // Example: view 1920x1080, video 640x480 gives ratioX 3, ratioY 2.25, factor 2.25,
                // so scaleX 0.75 and scaleY 1, leaving black bars left and right.
                float factor = Math.min(ratioX, ratioY);
                if (swappedDimensions) {
                    float videoRatio = (float) videoWidth / videoHeight;
                    float originRatio = viewHeight / viewWidth;
                    if (videoRatio > originRatio) {
                        factor /= Math.min(viewWidth / viewHeight, videoRatio);
                    } else {
                        factor *= Math.max(viewWidth / viewHeight, videoRatio);
                    }
                }

                scaleX = factor / ratioX;
                scaleY = factor / ratioY;
                break;
            }
            case CENTER_CROP: {
                float ratioX = viewWidth / videoWidth;
                float ratioY = viewHeight / videoHeight;

                // Taking the larger ratio fills the view and crops the overflow: view 1920x1080,
                // video 640x480 gives factor 3, scaleX 1 and scaleY 1.333.
                float factor = Math.max(ratioX, ratioY);
                if (swappedDimensions) {
                    float videoRatio = (float) videoWidth / videoHeight;
                    float originRatio = viewHeight / viewWidth;
                    if (videoRatio < originRatio) {
                        factor /= Math.max(viewWidth / viewHeight, videoRatio);
                    } else {
                        factor *= Math.min(viewWidth / viewHeight, videoRatio);
                    }
                }

                scaleX = factor / ratioX;
                scaleY = factor / ratioY;
                break;
            }
            case FIT_XY:
                // With a quarter turn, e.g. view 1920x1080 gives scaleX 0.5625 and scaleY 1.778,
                // so after rotating the picture again covers the whole view; without rotation the
                // stretched buffer already fills it.
                if (swappedDimensions) {
                    scaleX = viewHeight / viewWidth;
                    scaleY = viewWidth / viewHeight;
                }
                break;
        }

        float centerX = viewWidth / 2;
        float centerY = viewHeight / 2;

        m.setScale(scaleX, scaleY, centerX, centerY);
        m.postRotate(rotation, centerX, centerY);

        logger.trace("Video input scaling: type={}, rotate={}, viewWidth={}, viewHeight={}, imageWidth={}, imageHeight={}, scaleX={}, scaleY={}",
                this.scaleType, this.rotation, viewWidth, viewHeight, videoWidth, videoHeight, scaleX, scaleY);

        // Passed the view size at the time of the call, so a view that is not laid out yet (size
        // 0) yields non-finite scales.
        textureView.setTransform(m);
    }

    /**
     * Starts the playback of HDMI input.
     */
    private void startHdmiPlayback(String sourceId, int mode) {
        // Returns quietly when the input is absent; the listener set in setupHdmiInput calls this
        // method again when the input becomes available.
        if (hdmiRxManager == null || !hdmiRxManager.isHDMIRxPlugged()) {
            logger.debug("HDMI input is not ready");
            return;
        }

        HDMIRxStatus status = hdmiRxManager.getHDMIRxStatus();
        // Only status value 1 is treated as ready; any other value waits for a later listener
        // event.
        if (status == null || status.status != 1) {
            logger.debug("HDMI input is not plugged in or ready");
            return;
        }

        String packageName = ContextHolder.CONTEXT.getApplicationContext().getPackageName();
        // A non-zero return is treated as failure and is logged as the error code.
        int open = hdmiRxManager.open(packageName);
        if (open != 0) {
            logger.error("Opening HDMI input failed: {}", open);
            stopInput();
            errorListener.run();
            return;
        }

        // Supported values come from the manager's current parameters, while only the chosen ones
        // are written into a new parameter object.
        HDMIRxParameters hdmiRxParameters = hdmiRxManager.getParameters();
        HDMIRxParameters parameters = new HDMIRxParameters();

        // preview size
        int inputWidth = status.width;
        // An exact match with the incoming signal size is preferred so the picture is not rescaled
        // by the receiver.
        int inputHeight = status.height;
        RtkHDMIRxManager.Size targetPreviewSize = null;
        List<RtkHDMIRxManager.Size> previewSizes = hdmiRxParameters.getSupportedPreviewSizes();
        if (previewSizes != null && !previewSizes.isEmpty()) {
            for (int i = 0; i < previewSizes.size(); i++) {
                if (previewSizes.get(i) != null && inputWidth == previewSizes.get(i).width
                        && inputHeight == previewSizes.get(i).height) {
                    targetPreviewSize = new RtkHDMIRxManager.Size(previewSizes.get(i).width,
                            previewSizes.get(i).height);
                    break;
                }
            }
            // fall back to the last supported size when none matches the input
            if (targetPreviewSize == null && previewSizes.get(previewSizes.size() - 1) != null) {
                targetPreviewSize = new RtkHDMIRxManager.Size(previewSizes.get(previewSizes.size() - 1).width,
                        previewSizes.get(previewSizes.size() - 1).height);
            }
        }
        if (targetPreviewSize != null) {
            parameters.setPreviewSize(targetPreviewSize.width, targetPreviewSize.height);
            // Only runs when some size was found; otherwise the transform left by the previous
            // drawNoSignal() (identity) stays.
            configureTransform(textureView.getWidth(), textureView.getHeight(), targetPreviewSize.width,
                    targetPreviewSize.height);
        }

        // preview frame rate
        List<Integer> frameRates = hdmiRxParameters.getSupportedPreviewFrameRates();
        // The last listed frame rate is used; 30 is the fallback when the manager reports none.
        int targetFrameRate = (frameRates != null && !frameRates.isEmpty()) ?
                (frameRates.get(frameRates.size() - 1)) : 30;
        parameters.setPreviewFrameRate(targetFrameRate);

        try {
            // Order matters: the target surface and parameters are set before play(), and the
            // playback flags after it.
            hdmiRxManager.setPreviewDisplay3(textureView.getSurfaceTexture());
            hdmiRxManager.setParameters(parameters);
            hdmiRxManager.play();
            hdmiRxManager.setPlayback(true, mode != 0);
            // Marks the stream as running only after every call succeeded, see currentSourceId.
            this.currentSourceId = sourceId;
        } catch (Exception e) {
            logger.error("Error while setting up HDMI input playback", e);
            stopInput();
            errorListener.run();
        }
    }

    /**
     * Sets up the HDMI input.
     */
    private void setupHdmiInput(String sourceId, int mode) {
        // The HDMI manager renders into the SurfaceTexture, which exists only once the TextureView
        // is attached and available.
        if (textureView.getSurfaceTexture() == null) {
            logger.warn("Surface texture is not ready yet");
            errorListener.run();
            return;
        }

        this.hdmiRxManager = new RtkHDMIRxManager();
        // The new manager is released and prepared before the listener is attached.
        this.hdmiRxManager.release();
        this.hdmiRxManager.prepare();
        this.hdmiRxManager.setListener((event, msg) -> {
            logger.debug("Received HDMI input event={}, value={}", event, msg);
            // The event codes are used only as these comparisons: event 2 with value 1 (re)starts
            // playback, while event 1, event 3 or event 2 with value 0 stop the input and report
            // an error.
            if (event == 2 && msg == 1) {
                startHdmiPlayback(sourceId, mode);
            } else if (event == 3 || event == 1 || (event == 2 && msg == 0)) {
                stopInput();
                errorListener.run();
            }
        });
        // Tried immediately as well, so an input that is already connected starts without waiting
        // for an event.
        startHdmiPlayback(sourceId, mode);
    }

    /**
     * Stops previously created input.
     */
    private void stopInput() {
        // The branches are exclusive, so at most one kind of input is torn down per call; each
        // teardown paints the no-signal frame.
        if (cameraDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraDevice.close();
            cameraDevice = null;
            drawNoSignal();
        } else if (hdmiRxManager != null) {
            hdmiRxManager.release();
            hdmiRxManager = null;
            drawNoSignal();
        } else if (!blackFrameDrawn) {
            drawNoSignal();
        }

        // Cleared in every case so the next show() with any arguments starts a new stream.
        currentSourceId = null;
    }

    /**
     * Hide the input view.
     */
    public void hide() {
        if (textureView != null) {
            stopInput();
            textureView.setVisibility(View.GONE);
        }
    }

    /**
     * Callback to invoke when some error occurs while using the input.
     */
    public void setOnErrorListener(Runnable listener) {
        errorListener = listener;
    }

    /**
     * Draws a 'No input' message on black surface.
     */
    private void drawNoSignal() {
        // Identity transform so the poster bitmap covers the view unscaled and unrotated, whatever
        // the video transform was.
        textureView.setTransform(new Matrix());

        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        if (surfaceTexture != null) {
            int width = textureView.getWidth();
            int height = textureView.getHeight();
            // The bitmap matches the view size; createBitmap and nextInt below both need a view at
            // least a few pixels wide and tall, since nextInt requires a positive bound.
            Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(temp);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setColor(Color.DKGRAY);
            // Text size is a twelfth of the view height, e.g. 90 px in a 1080 px tall view.
            paint.setTextSize(height / 12.f);

            long now = System.currentTimeMillis();
            // Math.abs also triggers a new position if the clock jumps backwards by more than four
            // seconds.
            if (noSignalRectangle == null || Math.abs(now - lastRectangleTime) > 4000) {
                // Keeps the third-of-the-view box inside the view: for width 1920, left is 213 to
                // 1065 and the right edge at most 1705; for height 1080, top is 120 to 599 and the
                // bottom at most 959.
                int left = width / 9 + random.nextInt(width * 4 / 9);
                int top = height / 9 + random.nextInt(height * 4 / 9);
                noSignalRectangle = new Rectangle(left, top, width / 3, height / 3);
                lastRectangleTime = now;
            }

            // A copy of the cached rectangle is passed, so the cached one keeps its values for
            // later frames.
            MediaUtilsImpl.drawTextInRectangle(canvas, Localization.getString("no_input_signal"), paint,
                    new Rectangle(noSignalRectangle.left, noSignalRectangle.top,
                            noSignalRectangle.width, noSignalRectangle.height));

            try {
                // blackFrameDrawn stays false if rendering throws, so the next idle stopInput()
                // tries again.
                new EGLPosterRenderer(temp, surfaceTexture).run();
                blackFrameDrawn = true;
            } catch (Exception e) {
                logger.error("Can't clear surface", e);
            }
        }
    }

    /**
     * Callback for camera capture stage, sets the continuous autofocus.
     */
    private class CameraCaptureStateCallback extends CameraCaptureSession.StateCallback {

        /**
         * Already targets the preview surface; the autofocus mode is added once the session is
         * configured.
         */
        private final CaptureRequest.Builder requestBuilder;

        public CameraCaptureStateCallback(CaptureRequest.Builder requestBuilder) {
            this.requestBuilder = requestBuilder;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Continuous video autofocus is requested on every repeated frame; devices may ignore
            // it.
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

            // Until setRepeatingRequest succeeds, currentSourceId stays null and the stream counts
            // as not started.
            try {
                // Finally, we start displaying the camera preview.
                session.setRepeatingRequest(requestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                                CaptureFailure failure) {
                        // A null cameraDevice means the input was already stopped, so late
                        // failures from a closed session are ignored.
                        if (cameraDevice != null) {
                            logger.warn("Camera capture failed, reason={}", failure.getReason());
                            // Only REASON_ERROR stops the stream; other reasons, such as frames
                            // flushed during teardown, are only logged.
                            if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                                stopInput();
                                errorListener.run();
                            }
                        }
                    }
                }, null);

                // The device id equals the camera id given to show(), so a later show() with the
                // same arguments is skipped.
                currentSourceId = session.getDevice().getId();
            } catch (CameraAccessException e) {
                logger.error("Can't start camera preview", e);
                stopInput();
                errorListener.run();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            logger.error("Camera configuration failed");
            // Compares with the current device so a failure from a replaced camera does not stop
            // the new one.
            if (cameraCaptureSession.getDevice() == cameraDevice) {
                stopInput();
                errorListener.run();
            }
        }
    }

    /**
     * Callback for camera device state, specifies surface size and surface.
     */
    private class CameraStateCallback extends CameraDevice.StateCallback {

        /**
         * Kept to read the camera characteristics in chooseSize once the device is open.
         */
        private final CameraManager cameraManager;
        private final String cameraId;

        public CameraStateCallback(CameraManager cameraManager, String cameraId) {
            this.cameraManager = cameraManager;
            this.cameraId = cameraId;
        }

        @Override
        public void onOpened(CameraDevice device) {
            // Stored first so stopInput() can close the device if anything below fails.
            cameraDevice = device;

            try {
                // chooseSize also applies the view transform as a side effect, before the buffer
                // size is set.
                Size size = chooseSize(cameraManager, cameraId);

                final CaptureRequest.Builder requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                SurfaceTexture texture = textureView.getSurfaceTexture();
                // The buffer uses the size as the camera reports it, while the transform is
                // computed with width and height swapped for sideways sensors.
                texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                Surface surface = new Surface(texture);

                requestBuilder.addTarget(surface);

                // Only this one surface is used as an output; the session result arrives in
                // CameraCaptureStateCallback.
                device.createCaptureSession(Collections.singletonList(surface),
                        new CameraCaptureStateCallback(requestBuilder), null);
            } catch (Exception e) {
                logger.error("Can't prepare camera preview", e);
                stopInput();
                errorListener.run();
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // The device is closed without clearing cameraDevice or calling the error listener.
            device.close();
        }

        @Override
        public void onError(CameraDevice device, int i) {
            device.close();
            // Errors from a device that is no longer current are closed silently, without
            // reporting.
            if (device == cameraDevice) {
                logger.error("Camera error: {}", i);
                stopInput();
                errorListener.run();
            }
        }

        /**
         * We choose camera resolution so that it's dimensions are higher than on-screen
         * dimensions and its aspect ratio is the closest one to the screen.
         */
        private Size chooseSize(CameraManager cameraManager, String id) throws CameraAccessException, CantShowException {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

            // A sensor mounted at 90 or 270 degrees delivers frames whose width and height are
            // exchanged relative to the screen.
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean swappedDimensions = sensorOrientation == 90 || sensorOrientation == 270;
            // sensor orientation combined with the requested rotation
            boolean rotatedDimensions = swappedDimensions ^ (rotation != 0 && rotation != 180);

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

            // Without any SurfaceTexture output size there is nothing to pick, so onOpened reports
            // the failure through its catch block.
            if (sizes == null || sizes.length == 0) {
                throw new CantShowException("Camera '" + id + "' doesn't support outputting video on screen");
            }

            float viewWidth = textureView.getWidth();
            float viewHeight = textureView.getHeight();
            // The screen ratio is compared in the sensor's orientation, e.g. 1080/1920 = 0.5625
            // for a 1920x1080 view when rotated.
            float ratioOnScreen = rotatedDimensions ? (viewHeight / viewWidth) : (viewWidth / viewHeight);

            Size bestResolution = sizes[0];
            // Keeps any size that is wider or taller than the current candidate, usually ending at
            // the largest size.
            for (Size size : sizes) {
                if (size.getWidth() > bestResolution.getWidth() || size.getHeight() > bestResolution.getHeight()) {
                    bestResolution = size;
                }
            }
            float bestRatio = (float) bestResolution.getWidth() / bestResolution.getHeight();

            // Example: view 1920x1080, sizes 4000x3000, 2560x1440 and 1920x1080 start from
            // 4000x3000 (ratio 1.333); 1920x1080 is skipped because it is not wider than the view,
            // and 2560x1440 wins because its ratio 1.778 matches the screen.
            for (Size size : sizes) {
                // Sizes not smaller than the candidate in both dimensions are skipped, including
                // the candidate itself.
                if ((size.getWidth() >= bestResolution.getWidth()) && (size.getHeight() >= bestResolution.getHeight())) {
                    continue;
                }
                // Sizes not larger than the view in both dimensions are skipped, so the preview is
                // never upscaled from a smaller frame.
                if (size.getWidth() <= (rotatedDimensions ? viewHeight : viewWidth) ||
                        size.getHeight() <= (rotatedDimensions ? viewWidth : viewHeight)) {
                    continue;
                }
                float ratio = (float) size.getWidth() / size.getHeight();
                // Strict comparison means an equal ratio keeps the earlier, larger choice.
                if (Math.abs(ratio - ratioOnScreen) < Math.abs(bestRatio - ratioOnScreen)) {
                    bestResolution = size;
                    bestRatio = ratio;
                }
            }

            // Swapped to on-screen orientation for configureTransform only; the method still
            // returns the size in sensor orientation.
            int width = swappedDimensions ? bestResolution.getHeight() : bestResolution.getWidth();
            int height = swappedDimensions ? bestResolution.getWidth() : bestResolution.getHeight();

            logger.trace("Using resolution: width={}, height={} for camera '{}', swappedDimensions={}",
                    width, height, id, swappedDimensions);

            configureTransform(viewWidth, viewHeight, width, height);

            return bestResolution;
        }
    }

}
