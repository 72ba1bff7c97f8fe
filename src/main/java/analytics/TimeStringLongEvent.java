/*
 * Carries an EventTime, a String and two longs and, for each listener, passes them to
 * DefaultAnalyticsCollector.g for kind 0 or to K for any other kind.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class TimeStringLongEvent implements ListenerSet.Event {
    public final int kind;
    public final EventTime eventTime;
    public final long startMs;
    public final long endMs;
    public final String value;

    /**
     * Parameter order is value, startMs, endMs, the same order invoke passes the fields on in;
     * nothing checks that startMs is at most endMs.
     */
    public TimeStringLongEvent(EventTime eventTime, String value, long startMs, long endMs, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.value = value;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public void invoke(Object listenerObject) {
        switch (kind) {
            case 0:
                DefaultAnalyticsCollector.g(eventTime, value, startMs, endMs, (AnalyticsListener) listenerObject);
                break;
            default:
                DefaultAnalyticsCollector.K(eventTime, value, startMs, endMs, (AnalyticsListener) listenerObject);
                break;
        }
    }
}
