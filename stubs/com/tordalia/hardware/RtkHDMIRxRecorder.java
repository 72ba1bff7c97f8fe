/*
 * Stand-in for the Realtek HDMI-in recorder (part of Realtek device firmware), used only by
 * RtkHDMIRxManager2: a device that cannot exist here. Creating one fails with
 * UnsatisfiedLinkError, as on a device without the Realtek library.
 */
package com.tordalia.hardware;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Range;
import android.util.Size;

import java.io.FileDescriptor;

public class RtkHDMIRxRecorder {

    /**
     * Video settings of a recording.
     */
    public static class VideoConfig {
    }

    /**
     * Audio settings of a recording.
     */
    public static class AudioConfig {
    }

    public RtkHDMIRxRecorder(Context context) {
        throw new UnsatisfiedLinkError("Realtek HDMI-in is not available on this device");
    }

    public void openHDMIRx() {
    }

    public void closeHDMIRx() {
    }

    public boolean isHDMIRxPlugged() {
        return false;
    }

    public void setAudioMode(int audioMode) {
    }

    public boolean setHDMIRxAudioRender(boolean enable) {
        return false;
    }

    public Range<Integer>[] getSupportedFpsRanges() {
        return null;
    }

    public Size[] getSupportedPreviewSizes() {
        return null;
    }

    public Size[] getSupportedVideoSizes() {
        return null;
    }

    public void setListener(RtkAudioRxSource.HDMIRxListener listener) {
    }

    public void setOutputFile(FileDescriptor fileDescriptor) {
    }

    public void setPreviewDisplay(SurfaceTexture previewDisplay) {
    }

    public void setPreviewParameters(int videoSourceId, int width, int maxFrameRate) {
    }

    public void setRecordParameters(VideoConfig videoConfig, AudioConfig audioConfig) {
    }

    public void startRecording() {
    }

    public void stopRecording() {
    }
}
