/*
 * Holds the state shared by concrete input views and decides when to restart. show records the
 * play id, does nothing if the input and settings are unchanged, and otherwise stops the old
 * source before calling showInternal. stop releases whichever source is open and redraws the
 * cleared surface.
 */
package sk.dorvedor.slideshow.gui.input;

import android.hardware.camera2.CameraDevice;

import com.tordalia.hardware.HDMIRxParameters;
import com.tordalia.hardware.RtkHDMIRxManager;

import java.util.List;

public abstract class VideoInputViewImpl extends VideoInputView {
    /**
     * Set by the subclass after a successful clear. stop skips redrawing while no source is open
     * and this is true.
     */
    protected boolean wasCleared;
    protected int lastVolume;
    protected int lastRotation;
    protected boolean lastMirror;
    protected String videoInput;
    /**
     * Passed to the error listener so that error reports name the show request that failed.
     */
    protected int playId;
    protected RtkHDMIRxManager hdmiManager;
    protected CameraDevice cameraDevice;

    @Override
    public void show(String input, int lastVolume, int lastRotation, boolean mirror, int playId) {
        // Updated even when the request is unchanged, so later errors report the newest play id.
        this.playId = playId;
        if (input.equals(videoInput)
                && this.lastVolume == lastVolume
                && this.lastRotation == lastRotation
                && this.lastMirror == mirror) {
            return;
        }
        stop();
        this.lastVolume = lastVolume;
        this.lastRotation = lastRotation;
        this.lastMirror = mirror;
        showInternal(input, lastVolume);
    }

    protected abstract void showInternal(String id, int volume);

    /**
     * Only one source is released per call, and a camera is checked before HDMI. videoInput is
     * always cleared, so the next show restarts even with the same settings.
     */
    protected void stop() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
            clearSurface();
        } else if (hdmiManager != null) {
            hdmiManager.release();
            hdmiManager = null;
            clearSurface();
        } else if (!wasCleared) {
            clearSurface();
        }
        videoInput = null;
    }

    /**
     * Picks the last listed frame rate, and falls back to 30 when the list is null or empty.
     */
    protected int getSupportedPreviewFrameRate(HDMIRxParameters params) {
        List<Integer> list = params.getSupportedPreviewFrameRates();
        if (list != null && !list.isEmpty()) {
            return list.get(list.size() - 1);
        } else {
            return 30;
        }
    }

}
