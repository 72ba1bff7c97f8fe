/*
 * Carries an EventTime and a PlaybackException and, for each listener, forwards both to
 * DefaultAnalyticsCollector.F when kind is 0, or to C for any other kind, such as 1.
 */
package analytics;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class PlaybackErrorEvent implements ListenerSet.Event {

    public final EventTime eventTime;
    public final PlaybackException error;
    public final int kind;

    /**
     * The error reference is stored as given, so a null error is passed on as null.
     */
    public PlaybackErrorEvent(EventTime eventTime, PlaybackException error, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.error = error;
    }

    @Override
    public void invoke(Object listenerObject) {
        switch (kind) {
            case 0:
                DefaultAnalyticsCollector.F(eventTime, error, (AnalyticsListener) listenerObject);
                break;
            default:
                DefaultAnalyticsCollector.C(eventTime, error, (AnalyticsListener) listenerObject);
                break;
        }
    }
}
