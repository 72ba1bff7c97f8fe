/*
 * Carries an EventTime and DecoderCounters. When a ListenerSet delivers it, it passes both, with
 * the listener, to one of four static DefaultAnalyticsCollector methods chosen by kind. All fields
 * are final and set once, so one instance can be delivered to every listener in the set.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class DecoderCountersEvent implements ListenerSet.Event {
    /**
     * Routing code: 0, 1 and 2 pick M, Q and S; any other value, such as 3 or -1, picks L.
     */
    public final int kind;
    public final EventTime eventTime;
    public final DecoderCounters decoderCounters;

    public DecoderCountersEvent(EventTime eventTime, DecoderCounters decoderCounters, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.decoderCounters = decoderCounters;
    }

    @Override
    public void invoke(Object listenerObject) {
        switch (kind) {
            case 0:
                // The cast throws ClassCastException if the set holds an object that is not an
                // AnalyticsListener.
                DefaultAnalyticsCollector.M(eventTime, decoderCounters, (AnalyticsListener) listenerObject);
                break;
            case 1:
                DefaultAnalyticsCollector.Q(eventTime, decoderCounters, (AnalyticsListener) listenerObject);
                break;
            case 2:
                DefaultAnalyticsCollector.S(eventTime, decoderCounters, (AnalyticsListener) listenerObject);
                break;
            default:
                DefaultAnalyticsCollector.L(eventTime, decoderCounters, (AnalyticsListener) listenerObject);
                break;
        }
    }
}
