/*
 * Packages an analytics event time and an exception so a listener set can deliver them later, with
 * an integer code choosing which static DefaultAnalyticsCollector helper receives them. The
 * listener set calls invoke with a listener, and each call casts that listener and passes the same
 * three values on.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class AnalyticsErrorEvent implements ListenerSet.Event {
  public final int type;
  public final AnalyticsListener.EventTime eventTime;
  public final Exception exception;

  public AnalyticsErrorEvent(AnalyticsListener.EventTime eventTime, Exception e, int rawType) {
    this.type = rawType;
    this.eventTime = eventTime;
    this.exception = e;
  }

  @Override
  public final void invoke(Object obj) {
    // Codes 0, 1 and 2 each pick their own helper. Any other value, negative ones included, falls
    // through to the default helper, so an unexpected code is never rejected.
    switch (this.type) {
      case 0:
        // The cast throws ClassCastException if the object passed in is not an AnalyticsListener.
        AnalyticsListener listener = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.t(this.eventTime, this.exception, listener);
        return;
      case 1:
        AnalyticsListener listener2 = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.O(this.eventTime, this.exception, listener2);
        return;
      case 2:
        AnalyticsListener listener3 = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.G(this.eventTime, this.exception, listener3);
        return;
      default:
        AnalyticsListener listener4 = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.h(this.eventTime, this.exception, listener4);
        return;
    }
  }
}
