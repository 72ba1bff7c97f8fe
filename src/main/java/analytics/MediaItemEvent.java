/*
 * Serves as a ListenerSet event and as an HDMI receive listener, and target and item hold
 * different types in each role. invoke always casts them to EventTime and MediaItem and calls
 * DefaultAnalyticsCollector.R, whatever kind is. onEvent casts target to a video input view and
 * item to a String, and picks the view class by kind.
 */
package analytics;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import com.tordalia.hardware.RtkHDMIRxManager;

import sk.dorvedor.slideshow.gui.input.SurfaceVideoInputView;
import sk.dorvedor.slideshow.gui.input.TextureVideoInputView;

public final class MediaItemEvent implements ListenerSet.Event, RtkHDMIRxManager.HDMIRxListener {
    public final int kind;
    public final Object target;
    public final Object item;
    public final int index;

    public MediaItemEvent(Object target, Object item, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.item = item;
        this.index = index;
    }

    @Override
    public void invoke(Object listenerObject) {
        // kind does not affect this path.
        DefaultAnalyticsCollector.R((EventTime) target, (MediaItem) item,
                                        index, (AnalyticsListener) listenerObject);
    }

    @Override
    public void onEvent(int eventType, int port) {
        // Only kind 1 goes to the surface view; every other value, including 0, goes to the
        // texture view, so target must be of the matching view type.
        switch (kind) {
            case 1:
                SurfaceVideoInputView.dispatchHdmiEvent(
                        (SurfaceVideoInputView) target, (String) item, index, eventType, port);
                break;
            default:
                TextureVideoInputView.handleHdmiEvent(
                        (TextureVideoInputView) target, (String) item, index, eventType, port);
                break;
        }
    }
}
