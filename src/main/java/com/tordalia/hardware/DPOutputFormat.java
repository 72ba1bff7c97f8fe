/*
 * Holds a VIC value and a display mode, both zero by default.
 */
package com.tordalia.hardware;

public class DPOutputFormat {
	int mVIC = 0;
	int mDisplayMode = 0;

	public DPOutputFormat() {
	}

	public DPOutputFormat(int mode, int ar_conf) {
		mVIC = mode;
		mDisplayMode = ar_conf;
	}
}
