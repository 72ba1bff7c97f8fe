/*
 * Wraps a native HDMI receive audio instance: public methods forward to native calls, and the
 * native side reports back through postEventFromNative. Hotplug events reach the listener directly
 * on the calling thread, with 1 for plug-in and 0 for pull-out. Other events are posted to a
 * handler on the looper given to setCallback, where data-available messages become a timestamp and
 * buffer for the callback. Until setCallback runs, those other events are dropped. Native state is
 * set up in the constructor and released in finalize.
 */
package com.tordalia.hardware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;

public class RtkAudioRxSource {
	public static final int HDMIRX_AUDIO_MODE_PCM = 0;
	public static final int HDMIRX_AUDIO_MODE_RAW = 1;

    private Callback mCallback = null;
    private CallbackHandler mCallbackHandler = null;
    private static final String TAG = "RtkAudioRxSource";
    /**
     * Values of the what code passed in from native code; only EVENT_DATA_AVAILABLE is acted on by
     * the handler.
     */
    private static final int EVENT_DATA_AVAILABLE = 1;
    private static final int EVENT_HDMIRX_HOTPLUG_IN = 2;
    private static final int EVENT_HDMIRX_HOTPULL_OUT = 3;
    private HDMIRxListener mListener = null;

    static {
        System.loadLibrary("rtk-display_ctrl_jni");
    }

    public RtkAudioRxSource() {
        _nativeInit();
    }

    // Called from native code to deliver events.
    private void postEventFromNative(int what, int arg1, int arg2, Object obj) {
        if (what == EVENT_HDMIRX_HOTPLUG_IN) {
            // Reading the field once into a local keeps a concurrent setListener(null) from
            // clearing it between the null check and the call.
            HDMIRxListener listener = mListener;
            if (listener != null) {
                listener.onEvent(HDMIRxListener.EVENT_HDMIRX_VIDEO_HOTPLUG, 1);
            }
        } else if (what == EVENT_HDMIRX_HOTPULL_OUT) {
            HDMIRxListener listener = mListener;
            if (listener != null) {
                listener.onEvent(HDMIRxListener.EVENT_HDMIRX_VIDEO_HOTPLUG, 0);
            }
        } else {
            // Any other code, including unknown ones, is queued for the handler thread; with no
            // handler yet it is discarded.
            Handler handler = mCallbackHandler;
            if (handler != null) {
                Message msg = handler.obtainMessage(what, arg1, arg2, obj);
                mCallbackHandler.sendMessage(msg);
            }
        }
    }

    public int captureHDMIRxAudioData(byte[] RxData) {
    	return 0;
    }
    public boolean createHDMIRxAudioInstance(int appMode, int mode, int rate){
    	return _createHDMIRxAudioInstance(appMode, mode, rate);
    }

    public boolean deleteHDMIRxAudioInstance(){
    	return _deleteHDMIRxAudioInstance();
    }

    public static abstract class Callback {
        public abstract void onAudioDataAvailable(long timestamp,
          ByteBuffer audioData);
    }

	private class CallbackHandler extends Handler {

		private RtkAudioRxSource mSource;

		public CallbackHandler(RtkAudioRxSource source, Looper looper) {
			super(looper);
			mSource = source;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages queued while no callback is set are dropped.
			if (mCallback == null) {
				return;
			}
			if (msg.what == EVENT_DATA_AVAILABLE) {
				// Widening to long before multiplying avoids int overflow; arg1 = 3, arg2 = 250
				// gives 3000250.
				long timestamp = ((long) msg.arg1) * 1000000L + (long) msg.arg2;

				// The native side must pass a ByteBuffer here, or the cast throws.
				ByteBuffer buffer = (ByteBuffer) msg.obj;
				mCallback.onAudioDataAvailable(timestamp, buffer);
			}
		}
	}

    public void setListener(HDMIRxListener listener) {
        mListener = listener;
    }

    public static interface HDMIRxListener {
          public static final int EVENT_HDMIRX_VIDEO_HOTPLUG = 1;
          public void onEvent(int event, int arg);
    }

    public void setCallback(final Callback cb, final Handler handler) {
    	// The handler's looper decides which thread runs the callback; a null handler throws here
    	// before mCallback changes.
    	mCallbackHandler = new CallbackHandler(this, handler.getLooper());

    	mCallback = cb;
    }

    public boolean setHDMIRxAudioVolume(int volume){
    	return _setHDMIRxAudioVolume(volume);
    }

    public boolean setHDMIRxAudioRecord(boolean isEnable){
    	return _setHDMIRxAudioRecord(isEnable);
    }
    public boolean setHDMIRxAudioRender(boolean isEnable){
    	return _setHDMIRxAudioRender(isEnable);
    }

	@Override
    protected void finalize() throws Throwable {
        // Native resources are released before the superclass finalizer runs.
        _nativeFinalize();
        super.finalize();
    }

    private native boolean _createHDMIRxAudioInstance(int appMode, int mode, int rate);
    private native boolean _deleteHDMIRxAudioInstance();
    private native boolean _setHDMIRxAudioVolume(int volume);
    private native void _nativeInit();
    private native void _nativeFinalize();
    private native boolean _setHDMIRxAudioRecord(boolean isEnable);
    private native boolean _setHDMIRxAudioRender(boolean isEnable);
}
