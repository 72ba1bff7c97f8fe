/*
 * Lists video inputs as pairs of an input id and a description. Each camera from CameraManager is
 * described by its facing, its widest output size and optional sensor details, in plain text or as
 * HTML with a tooltip. A Realtek HDMI input is appended when its manager could be constructed when
 * the class was loaded. Any exception while listing cameras yields an empty list.
 */
package sk.dorvedor.slideshow.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.tordalia.hardware.RtkHDMIRxManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Utility function for getting list video inputs
 *
 */
public class VideoInputUtils {
	private static final Logger LOG = LoggerFactory.getLogger(VideoInputUtils.class);

	/**
	 * Set once by the static initializer and only read afterwards.
	 */
	private static boolean realtekHdmiInPresent;

	static {
		// Presence is probed by constructing the manager. Error is caught too, so a missing class
		// counts as absent. The loading thread is given a Looper first if it has none.
		try {
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			new RtkHDMIRxManager();
			realtekHdmiInPresent = true;
		} catch (Exception | Error e) {
			LOG.trace("Realtek HDMI IN not present: {}", e.toString());
			realtekHdmiInPresent = false;
		}
	}

	private VideoInputUtils() {
		// Nothing
	}

	/**
	 * Each characteristic may be absent and is then skipped. Exposure times are in nanoseconds and
	 * divided down to whole milliseconds, so 33,333,333 ns shows as 33 ms.
	 */
	private static void appendAdditionalCameraCharacteristics(CameraCharacteristics cc, StringBuilder sb) {
		Range<Long> exposureRange = cc.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
		if (exposureRange != null) {
			sb.append("; Exposure range: ");
			sb.append(exposureRange.getLower() / 1000000L);
			sb.append(" to ");
			sb.append(exposureRange.getUpper() / 1000000L);
			sb.append(" ms");
		}
		Range<Integer> isoRange = cc.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
		if (isoRange != null) {
			sb.append("; ISO: ");
			sb.append(isoRange.getLower());
			sb.append(" to ");
			sb.append(isoRange.getUpper());
		}
		Range<Integer> compensationRange = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
		if (compensationRange != null) {
			sb.append("; Compensation: ");
			sb.append(compensationRange.getLower());
			sb.append(" to ");
			sb.append(compensationRange.getUpper());
		}
		Float minFocusDistance = cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
		if (minFocusDistance != null) {
			sb.append("; Minimum focus distance: ");
			sb.append(minFocusDistance);
		}
		float[] focalDistances = cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
		if (focalDistances != null) {
			sb.append("; Focal lengths: ");
			sb.append(Arrays.toString(focalDistances));
		}
	}

	/**
	 * Builds "<facing label> <id> (<w> x <h> px)". A null LENS_FACING throws on unboxing in the
	 * switch, and getInputList catches that.
	 */
	private static String getCameraCharacteristics(String cameraId, CameraCharacteristics cc, boolean html) {
		StringBuilder sb = new StringBuilder();

		// Front / Back camera and ID
		Integer lensFacing = cc.get(CameraCharacteristics.LENS_FACING);
		sb.append(Localization.getString(switch (lensFacing) {
			case CameraCharacteristics.LENS_FACING_FRONT -> "camera_front";
			case CameraCharacteristics.LENS_FACING_BACK -> "camera_back";
			case CameraCharacteristics.LENS_FACING_EXTERNAL -> "camera_external";
			default -> "camera_unknown";
		}));
		sb.append(" ");
		sb.append(cameraId);

		StringBuilder availableResolutions = new StringBuilder();

		// Used resolution
		StreamConfigurationMap scalerMap = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		Size[] outputSizes = scalerMap.getOutputSizes(SurfaceTexture.class);
		// The resolution part appears only when more than one size is reported. The widest size
		// wins, and the first one wins ties: 640x480, 1920x1080 and 1280x720 show 1920 x 1080. The
		// full size list and sensor details appear only in the HTML title.
		if (outputSizes != null && outputSizes.length > 1) {
			Size current = outputSizes[0];
			availableResolutions.append(current);
			for (int i = 1; i < outputSizes.length; i++) {
				if (outputSizes[i].getWidth() > current.getWidth()) {
					current = outputSizes[i];
				}
				availableResolutions.append(", ");
				availableResolutions.append(outputSizes[i]);
			}
			appendAdditionalCameraCharacteristics(cc, availableResolutions);
			if (html) {
				sb.append("<span title='All available resolutions: ");
				sb.append(availableResolutions);
				sb.append("'>");
			}
			sb.append(" (");
			sb.append(current.getWidth());
			sb.append(" x ");
			sb.append(current.getHeight());
			sb.append(" px)");
			if (html) {
				sb.append("</span>");
			}
		}
		return sb.toString();
	}

	/**
	 * Plain-text descriptions without HTML markup.
	 */
	public static List<Couple<String, String>> getInputList() {
		return getInputList(false);
	}

	/**
	 * Cameras come first in CameraManager order, and the HDMI entry is added last under a fixed
	 * id.
	 */
	public static List<Couple<String, String>> getInputList(boolean html) {
		CameraManager cameraManager = (CameraManager) ContextHolder.CONTEXT.getSystemService(Context.CAMERA_SERVICE);
		try {
			// Get cameras
			String[] list = cameraManager.getCameraIdList();
			List<Couple<String, String>> result = new ArrayList<>(list.length);
			for (String c : list) {
				CameraCharacteristics cc = cameraManager.getCameraCharacteristics(c);
				result.add(new Couple<>(c, getCameraCharacteristics(c, cc, html)));
			}
			// HDMI IN
			if (realtekHdmiInPresent) {
				result.add(new Couple<>("HdmiIN-RTD1619DK", html ? "<a href='/about_hdmi'>Realtek HDMI IN</a>" : "Realtek HDMI IN"));
			}
			return result;
		} catch (Exception e) {
			LOG.warn("Can't access cameras", e);
			return Collections.emptyList();
		}
	}
}
