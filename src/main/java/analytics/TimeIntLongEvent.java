/*
 * Carries an EventTime, an int and two longs, and forwards them with each listener to
 * DefaultAnalyticsCollector.b0 when kind is 0, or to P otherwise.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class TimeIntLongEvent implements ListenerSet.Event {
    public final int kind;
    public final EventTime eventTime;
    public final int index;
    public final long positionMs;
    public final long durationMs;

    /**
     * Values are stored as given; nothing checks positionMs against durationMs.
     */
    public TimeIntLongEvent(EventTime eventTime, int index, long positionMs,
                            long durationMs, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.index = index;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
    }

    @Override
    public void invoke(Object listenerObject) {
        // Any kind other than 0, for example 1 or 5, takes the second branch.
        switch (kind) {
            case 0:
                DefaultAnalyticsCollector.b0(eventTime, index, positionMs, durationMs, (AnalyticsListener) listenerObject);
                break;
            default:
                DefaultAnalyticsCollector.P(eventTime, index, positionMs, durationMs, (AnalyticsListener) listenerObject);
        }
    }
}
