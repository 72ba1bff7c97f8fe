/*
 * Holds a color mode and depth; 0xFF in either means unset, so isValidate returns false.
 */
package com.tordalia.hardware;

public class ColorSet {
	int mColorMode = 0xFF;
	int mColorDepth = 0xFF;

	public ColorSet() {
	}

	public ColorSet(int color, int depth) {
		mColorMode = color;
		mColorDepth = depth;
	}

	public boolean isValidate() {
		if ((mColorMode == 0xFF) || (mColorDepth == 0xFF))
			return false;
		else
			return true;
	}
}
