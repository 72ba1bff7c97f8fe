/*
 * Wraps an event time and a MediaLoadData for delivery through a listener set, passing both with
 * the cast listener to one of two DefaultAnalyticsCollector helpers. The code chosen at
 * construction fixes the helper for every listener the event reaches.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.MediaLoadData;

public final class AnalyticsMediaLoadEvent implements ListenerSet.Event {
  public final int type;
  public final AnalyticsListener.EventTime eventTime;
  public final MediaLoadData loadData;

  public AnalyticsMediaLoadEvent(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData, int rawType) {
    this.type = rawType;
    this.eventTime = eventTime;
    this.loadData = mediaLoadData;
  }

  @Override
  public final void invoke(Object obj) {
    // Code 0 selects B. Every other value goes to h0.
    switch (this.type) {
      case 0:
        AnalyticsListener listener = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.B(this.eventTime, this.loadData, listener);
        return;
      default:
        AnalyticsListener listener2 = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.h0(this.eventTime, this.loadData, listener2);
        return;
    }
  }
}
