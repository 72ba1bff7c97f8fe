/*
 * Carries an EventTime, a window index and a position, and forwards them with the listener to
 * DefaultAnalyticsCollector.l or .b.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class DelayedEventTimeEvent implements ListenerSet.Event {
  public final int kind;
  public final EventTime eventTime;
  public final long positionMs;
  public final int windowIndex;

  /**
   * The two constructors differ only in parameter order, and that order sets kind. new
   * DelayedEventTimeEvent(t, 3, 500L) gives kind 1 and routes to b, while (t, 500L, 3) gives kind
   * 0 and routes to l.
   */
  public DelayedEventTimeEvent(EventTime eventTime, int windowIndex, long positionMs) {
    kind = 1;
    this.eventTime = eventTime;
    this.windowIndex = windowIndex;
    this.positionMs = positionMs;
  }

  public DelayedEventTimeEvent(EventTime eventTime, long positionMs, int windowIndex) {
    kind = 0;
    this.eventTime = eventTime;
    this.positionMs = positionMs;
    this.windowIndex = windowIndex;
  }

  @Override
  public void invoke(Object listenerObject) {
    switch (kind) {
      case 0:
        DefaultAnalyticsCollector.l(eventTime, windowIndex, positionMs, (AnalyticsListener) listenerObject);
        break;
      // Of the values the constructors set, only kind 1 reaches here.
      default:
        DefaultAnalyticsCollector.b(eventTime, windowIndex, positionMs, (AnalyticsListener) listenerObject);
        break;
    }
  }
}
