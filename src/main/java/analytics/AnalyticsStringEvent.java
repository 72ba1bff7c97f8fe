/*
 * Delivers an event time and a string to each AnalyticsListener a listener set calls, with an
 * integer code choosing between two DefaultAnalyticsCollector helpers.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class AnalyticsStringEvent implements ListenerSet.Event {
  public final int type;
  public final AnalyticsListener.EventTime eventTime;
  public final String text;

  public AnalyticsStringEvent(AnalyticsListener.EventTime eventTime, String s, int rawType) {
    this.type = rawType;
    this.eventTime = eventTime;
    this.text = s;
  }

  @Override
  public final void invoke(Object obj) {
    // Code 0 goes to X and any other code to V. The string is passed on exactly as stored, null
    // included.
    switch (this.type) {
      case 0:
        AnalyticsListener listener = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.X(this.eventTime, this.text, listener);
        return;
      default:
        AnalyticsListener listener2 = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.V(this.eventTime, this.text, listener2);
        return;
    }
  }
}
