/*
 * Shows a Realtek HDMI receiver's feed on a SurfaceView when showInternal gets the one recognised
 * input name; any other name only logs a warning. showHdmi checks the surface, creates and
 * prepares a new manager, registers a listener that feeds hardware events into handleHdmiEvent,
 * then calls playHdmi. playHdmi opens the receiver, sizes the preview to the reported signal and
 * starts playback. Each failure path stops and reports the inherited playId to onErrorListener.
 */
package sk.dorvedor.slideshow.gui.input;

import android.view.SurfaceView;
import android.view.View;

import com.tordalia.hardware.HDMIRxParameters;
import com.tordalia.hardware.HDMIRxStatus;
import com.tordalia.hardware.RtkHDMIRxManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;

/**
 * Video Input View that shows Realtek HDMI input on a SurfaceView.
 */
public class SurfaceVideoInputView extends VideoInputViewImpl {

	private static final Logger LOG = LoggerFactory.getLogger(SurfaceVideoInputView.class);

	private final SurfaceView surfaceView;

	public SurfaceVideoInputView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	/**
	 * Forwards an HDMI input event to the given view.
	 *
	 * @param instance target view
	 * @param videoInput videoInput param
	 * @param playId playId param
	 * @param event event
	 * @param value value
	 */
	public static void dispatchHdmiEvent(SurfaceVideoInputView instance, String videoInput, int playId, int event, int value) {
		instance.handleHdmiEvent(videoInput, playId, event, value);
	}

	/**
	 * Returns the size that exactly matches the target, else the last listed size, or null for a
	 * null or empty list, in which case the caller leaves the preview size unset. Example: target
	 * 1280x720 with [640x480, 1280x720] gives 1280x720, while target 800x600 gives 1280x720 as the
	 * last entry.
	 */
	private RtkHDMIRxManager.Size getSupportedPreviewSize(HDMIRxParameters param, int targetW, int targetH) {
		List<RtkHDMIRxManager.Size> sizes = param.getSupportedPreviewSizes();
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}

		for (int i = 0; i < sizes.size(); i++) {
			if (sizes.get(i) != null && targetW == sizes.get(i).width && targetH == sizes.get(i).height) {
				return sizes.get(i);
			}
		}

		return sizes.get(sizes.size() - 1) == null ? null : sizes.get(sizes.size() - 1);
	}

	private void handleHdmiEvent(String videoInput, int playId, int event, int value) {
		LOG.debug("Received HDMI input event={}, value={}", event, value);
		// Events 1 and 3 stop and report an error. Event 2 restarts playback on value 1 and fails
		// on value 0. Other events, and other values of event 2, are ignored.
		switch (event) {
			case 1:
				stop();
				onErrorListener.accept(this.playId);
				break;

			case 2:
				if (value == 1) {
					playHdmi(videoInput, playId);
				} else if (value == 0) {
					stop();
					onErrorListener.accept(this.playId);
				}
				break;

			case 3:
				stop();
				onErrorListener.accept(this.playId);
				break;

			default:
				break;
		}
	}

	private void playHdmi(String videoInput, int playId) {
		// A plug-state event can arrive before the manager exists, so the null check keeps it from
		// throwing here.
		if (hdmiManager == null || !hdmiManager.isHDMIRxPlugged()) {
			LOG.debug("HDMI input is not ready");
			return;
		}

		HDMIRxStatus status = hdmiManager.getHDMIRxStatus();
		// Only status 1 counts as a usable signal; its width and height then drive the preview
		// size choice.
		if (status == null || status.status != 1) {
			LOG.debug("HDMI input is not plugged in or ready");
			return;
		}

		String packageName = ContextHolder.CONTEXT.getApplicationContext().getPackageName();
		int res = hdmiManager.open(packageName);
		// Any non-zero result from open is treated as failure.
		if (res != 0) {
			LOG.error("Opening HDMI input failed: {}", res);
			stop();
			onErrorListener.accept(this.playId);
			return;
		}

		HDMIRxParameters param = hdmiManager.getParameters();
		HDMIRxParameters cparam = new HDMIRxParameters();

		// setup preview size
		RtkHDMIRxManager.Size size = getSupportedPreviewSize(param, status.width, status.height);
		if (size != null) {
			cparam.setPreviewSize(size.width, size.height);
		}

		// setup preview framerate
		int previewFramerate = getSupportedPreviewFrameRate(param);
		cparam.setPreviewFrameRate(previewFramerate);

		try {
			hdmiManager.setPreviewDisplay(surfaceView.getHolder());
			hdmiManager.setParameters(cparam);
			hdmiManager.play();
			// The second flag is true only for a non-zero playId.
			hdmiManager.setPlayback(true, playId != 0);
			// The input name is stored only after every setup call succeeded.
			this.videoInput = videoInput;
		} catch (Exception e) {
			LOG.error("Error while setting up HDMI input playback", e);
			stop();
			onErrorListener.accept(this.playId);
		}
	}

	private void showHdmi(String videoInput, int playId) {
		// A missing holder or surface, or a zero size, means the view is not laid out yet, so
		// playback is not attempted.
		if (surfaceView.getHolder() == null || surfaceView.getHolder().getSurface() == null
				|| surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
			LOG.warn("Surface texture is not ready yet");
			onErrorListener.accept(this.playId);
			return;
		}

		hdmiManager = new RtkHDMIRxManager();
		hdmiManager.release();
		hdmiManager.prepare();
		// The listener routes hardware events back into handleHdmiEvent.
		hdmiManager.setListener((event, value) -> handleHdmiEvent(videoInput, playId, event, value));
		playHdmi(videoInput, playId);
	}

	@Override
	protected void clearSurface() {
		surfaceView.setVisibility(View.GONE);
	}

	@Override
	protected void showInternal(String videoInput, int playId) {
		surfaceView.setVisibility(View.VISIBLE);
		if (videoInput.equals("HdmiIN-RTD1619DK")) {
			try {
				showHdmi(videoInput, playId);
			} catch (Exception | Error e) {
				LOG.warn("Can't setup HDMI input", e);
				stop();
				onErrorListener.accept(this.playId);
			}
		} else {
			LOG.warn("Camera input is not supported in the video input compatible mode");
		}
	}

	@Override
	public void hide() {
		stop();
		surfaceView.setVisibility(View.GONE);
	}
}
