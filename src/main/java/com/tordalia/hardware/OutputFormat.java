/*
 * Holds output settings; the constructor's mode argument goes to mVIC, leaving mMode zero.
 */
package com.tordalia.hardware;

public class OutputFormat {
	int mMode;
	int mVIC;
	int mFreqShift;
	int mColor;
	int mColorDepth;
	int m3DFormat;
	int mHDR;

	public OutputFormat() {
	}

	public OutputFormat(int mode, int freq, int color, int depth, int d3,
			int hdr) {
		mVIC = mode;
		mFreqShift = freq;
		mColor = color;
		mColorDepth = depth;
		m3DFormat = d3;
		mHDR = hdr;
	}
}
