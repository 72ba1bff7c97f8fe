/*
 * Carries only an EventTime. For each listener a ListenerSet delivers it to, it forwards the
 * EventTime with that listener to one of six DefaultAnalyticsCollector methods picked by kind.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class EventTimeIntEvent implements ListenerSet.Event {

  /**
   * Kinds 0 to 4 map to U, g0, Y, Z and k in that order; every other value, for example 5 or -2,
   * falls to y.
   */
  public final int kind;
  public final EventTime eventTime;

  /**
   * Takes the EventTime first and kind second, the reverse of the field order.
   */
  public EventTimeIntEvent(EventTime eventTime, int kind) {
    this.kind = kind;
    this.eventTime = eventTime;
  }

  @Override
  public void invoke(Object listenerObject) {
    switch (kind) {
      case 0:
        DefaultAnalyticsCollector.U(eventTime, (AnalyticsListener) listenerObject);
        break;
      case 1:
        DefaultAnalyticsCollector.g0(eventTime, (AnalyticsListener) listenerObject);
        break;
      case 2:
        DefaultAnalyticsCollector.Y(eventTime, (AnalyticsListener) listenerObject);
        break;
      case 3:
        DefaultAnalyticsCollector.Z(eventTime, (AnalyticsListener) listenerObject);
        break;
      case 4:
        DefaultAnalyticsCollector.k(eventTime, (AnalyticsListener) listenerObject);
        break;
      default:
        DefaultAnalyticsCollector.y(eventTime, (AnalyticsListener) listenerObject);
        break;
    }
  }
}
