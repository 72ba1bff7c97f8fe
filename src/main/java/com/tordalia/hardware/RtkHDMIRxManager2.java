/*
 * Wraps an HDMI input recorder behind a single facade object. The constructor builds one status
 * object and one recorder bound to the given context. Most public methods forward to that recorder
 * and skip the call when the reference is null. open() first reads the audio mode from a system
 * property and hands it to the recorder, then opens the input. The static block loads a native
 * library when the class is initialized.
 */
package com.tordalia.hardware;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Range;
import android.util.Size;

import java.io.FileDescriptor;

public class RtkHDMIRxManager2 {
    private static final String TAG = "RtkHDMIRxManager2";

    private Context mContext;
    private HDMIRxStatus mHDMIRxStatus;
    private RtkHDMIRxRecorder mRtkHDMIRxRecorder;

    /**
     * Read by getAudioMode on each call; only the value 1 selects audio mode 1.
     */
    private static final String HDMIRX_AUDIO_FORMAT_PROPERTY = "persist.vendor.rtk.hdmirx.raw";

    public RtkHDMIRxManager2(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        mContext = context;

        mHDMIRxStatus = new HDMIRxStatus();

        mRtkHDMIRxRecorder = new RtkHDMIRxRecorder(mContext);
    }

    public void close() {
        if(mRtkHDMIRxRecorder != null) {
            mRtkHDMIRxRecorder.closeHDMIRx();
        }
    }

    public int getAudioMode() {
        // A missing property reads as 0, and any value other than 1 (for example 2 or -1) also
        // yields mode 0.
        int audioMode = 0;
        int audioInt = SystemProperties.getInt(HDMIRX_AUDIO_FORMAT_PROPERTY, 0);
        if (audioInt == 1) {
            audioMode = 1;
        }
        return audioMode;
    }

    /**
     * The same status object is returned on every call, refreshed in place first, so earlier
     * references also see the new values.
     */
    public HDMIRxStatus getHDMIRxStatus() {
        if (mHDMIRxStatus != null) {
            mHDMIRxStatus.updateHDMIRxInfo();
        }
        return mHDMIRxStatus;
    }

    public Range<Integer>[] getSupportedFpsRanges() {
        if (mRtkHDMIRxRecorder != null) {
            return mRtkHDMIRxRecorder.getSupportedFpsRanges();
        }
        return null;
    }

    public Size[] getSupportedPreviewSizes() {
        if (mRtkHDMIRxRecorder != null) {
            return mRtkHDMIRxRecorder.getSupportedPreviewSizes();
        }
        return null;
    }

    public Size[] getSupportedVideoSizes() {
        if (mRtkHDMIRxRecorder != null) {
            return mRtkHDMIRxRecorder.getSupportedVideoSizes();
        }
        return null;
    }

    public boolean isHDMIRxPlugged() {
        if (mRtkHDMIRxRecorder != null) {
            return mRtkHDMIRxRecorder.isHDMIRxPlugged();
        }
        return false;
    }

    /**
     * Passing false to the render call mutes the audio; the result is false when there is no
     * recorder.
     */
    public boolean muteHDMIRxAudio() {
        boolean result = false;
        if (mRtkHDMIRxRecorder != null) {
            result = mRtkHDMIRxRecorder.setHDMIRxAudioRender(false);
        }
        return result;
    }

    public int open() {
        int result = 0;

        if (mRtkHDMIRxRecorder != null) {
            // The mode must be set before openHDMIRx so the recorder opens with the current
            // property value, which is reread on every open.
            mRtkHDMIRxRecorder.setAudioMode(getAudioMode());
            mRtkHDMIRxRecorder.openHDMIRx();
        }

        return result;
    }

    public void setListener(RtkAudioRxSource.HDMIRxListener listener) {
        if (mRtkHDMIRxRecorder != null) {
            mRtkHDMIRxRecorder.setListener(listener);
        }
    }

    public void setOutputFile(ParcelFileDescriptor fileDescriptor) {
        if (mRtkHDMIRxRecorder != null) {
            // The descriptor is unwrapped only when a recorder exists, so a null argument throws
            // NullPointerException only in that case.
            mRtkHDMIRxRecorder.setOutputFile(fileDescriptor.getFileDescriptor());
        }
    }

    public void setOutputFile(FileDescriptor fileDescriptor) {
        if (mRtkHDMIRxRecorder != null) {
            mRtkHDMIRxRecorder.setOutputFile(fileDescriptor);
        }
    }

    public void setPreviewDisplay(SurfaceTexture previewDisplay) {
        if (mRtkHDMIRxRecorder != null) {
            mRtkHDMIRxRecorder.setPreviewDisplay(previewDisplay);
        }
    }

    public void setPreviewParameters(int videoSourceId, int width, int maxFrameRate) {
        if (mRtkHDMIRxRecorder != null) {
            mRtkHDMIRxRecorder.setPreviewParameters(videoSourceId, width, maxFrameRate);
        }
    }

    public void setRecordParameters(RtkHDMIRxRecorder.VideoConfig videoConfig, RtkHDMIRxRecorder.AudioConfig audioConfig) {
        if (mRtkHDMIRxRecorder != null) {
            mRtkHDMIRxRecorder.setRecordParameters(videoConfig, audioConfig);
        }
    }

    /**
     * true starts recording and false stops it; with no recorder both do nothing.
     */
    public void setTranscode(boolean on) {
        if (mRtkHDMIRxRecorder == null) {
            return;
        }

        if (on) {
            mRtkHDMIRxRecorder.startRecording();
        } else {
            mRtkHDMIRxRecorder.stopRecording();
        }
    }

    public boolean unmuteHDMIRxAudio() {
        boolean result = false;
        if (mRtkHDMIRxRecorder != null) {
            // Passing true to the render call mirrors muteHDMIRxAudio and turns the audio back on.
            result = mRtkHDMIRxRecorder.setHDMIRxAudioRender(true);
        }
        return result;
    }

    static {
        // Runs once when the class is initialized, before any instance is built.
        System.loadLibrary("rtk-display_ctrl_jni");
    }
}
