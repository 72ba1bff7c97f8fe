/*
 * Starts and stops audio redirection by forwarding to a native library loaded once at class
 * initialization.
 */
package com.tordalia.hardware;

public class RtkAudioRedirectManager {
	private static final String TAG = "RtkAudioRedirectManager";

	static {
		System.loadLibrary("rtk-display_ctrl_jni");
	}

	public void setupAudioRedirect() {
		_setupAudioRedirect();
	}

	public void stopAudioRedirect() {
		_stopAudioRedirect();
	}

	private native void _setupAudioRedirect();

	private native void _stopAudioRedirect();
}
