/*
 * Carries an event time, an int and a boolean to each AnalyticsListener a listener set calls,
 * routing them by an integer code to one of three DefaultAnalyticsCollector helpers. Both
 * constructors fill the same fields, and the helpers always get the int before the boolean,
 * whatever order the constructor took them in.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class AnalyticsIntFlagEvent implements ListenerSet.Event {
  public final int type;
  public final AnalyticsListener.EventTime eventTime;
  public final boolean enabled;
  public final int index;

  /**
   * General constructor: the boolean comes before the int, and rawType picks the helper.
   */
  public AnalyticsIntFlagEvent(
      AnalyticsListener.EventTime eventTime, boolean z, int i, int rawType) {
    this.type = rawType;
    this.eventTime = eventTime;
    this.enabled = z;
    this.index = i;
  }

  /**
   * Shortcut that fixes the code at 1, so these events always reach helper H. Here the int comes
   * before the boolean.
   */
  public AnalyticsIntFlagEvent(AnalyticsListener.EventTime eventTime, int index, boolean enabled) {
    this.type = 1;
    this.eventTime = eventTime;
    this.index = index;
    this.enabled = enabled;
  }

  @Override
  public final void invoke(Object obj) {
    // Codes 0 and 1 have their own helpers. Anything else, such as 2, takes the default branch.
    switch (this.type) {
      case 0:
        AnalyticsListener listener = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.a(this.eventTime, this.index, this.enabled, listener);
        return;
      case 1:
        AnalyticsListener listener2 = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.H(this.eventTime, this.index, this.enabled, listener2);
        return;
      default:
        AnalyticsListener listener3 = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.o(this.eventTime, this.index, this.enabled, listener3);
        return;
    }
  }
}
