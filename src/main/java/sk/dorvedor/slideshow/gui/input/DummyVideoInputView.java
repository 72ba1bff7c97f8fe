package sk.dorvedor.slideshow.gui.input;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dummy VideoInputView that does nothing. It is used when some permissions are
 * missing.
 */
public class DummyVideoInputView extends VideoInputView {

	private static final Logger LOG = LoggerFactory.getLogger(DummyVideoInputView.class);

	@Override
	public void show(String videoInput, int playId, int inputFormat, boolean audio, int audioGain) {
		// Only logs a warning; nothing is shown and no error listener is called.
		LOG.warn("Allow camera permission in the settings before using video input");
	}

	@Override
	public void hide() {
		// do nothing
	}

	protected void clearSurface() {
		// Calling this always throws, so no caller may rely on clearing a surface here.
		throw new AbstractMethodError();
	}
}
