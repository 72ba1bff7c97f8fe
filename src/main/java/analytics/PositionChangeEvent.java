/*
 * Carries an EventTime, a reason code and old and new Player.PositionInfo values, and forwards
 * them with each listener to DefaultAnalyticsCollector.v.
 */
package analytics;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class PositionChangeEvent implements ListenerSet.Event {
    public final EventTime eventTime;
    public final int reason;
    public final Player.PositionInfo oldPosition;
    public final Player.PositionInfo newPosition;

    public PositionChangeEvent(EventTime eventTime, Player.PositionInfo oldPosition,
                               Player.PositionInfo newPosition, int reason) {
        this.eventTime = eventTime;
        this.reason = reason;
        this.oldPosition = oldPosition;
        this.newPosition = newPosition;
    }

    @Override
    public void invoke(Object listenerObject) {
        // Here reason comes before the two positions, whereas the constructor takes it last.
        DefaultAnalyticsCollector.v(eventTime, reason, oldPosition, newPosition, (AnalyticsListener) listenerObject);
    }
}
