/*
 * Holds an event time, a media Format and a DecoderReuseEvaluation so a listener set can pass them
 * to each AnalyticsListener it calls, with an integer code deciding which of two
 * DefaultAnalyticsCollector helpers receives them. The fields are final, so every listener sees
 * the same values.
 */
package analytics;

import androidx.media3.common.Format;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class AnalyticsFormatEvent implements ListenerSet.Event {
  public final int type;
  public final AnalyticsListener.EventTime eventTime;
  public final Format format;
  public final DecoderReuseEvaluation evaluation;

  public AnalyticsFormatEvent(
      AnalyticsListener.EventTime eventTime,
      Format format,
      DecoderReuseEvaluation decoderReuseEvaluation,
      int rawType) {
    this.type = rawType;
    this.eventTime = eventTime;
    this.format = format;
    this.evaluation = decoderReuseEvaluation;
  }

  @Override
  public final void invoke(Object obj) {
    // Only code 0 selects helper e. Every other code, such as 1, goes to helper s.
    switch (this.type) {
      case 0:
        AnalyticsListener listener = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.e(this.eventTime, this.format, this.evaluation, listener);
        return;
      default:
        AnalyticsListener listener2 = (AnalyticsListener) obj;
        DefaultAnalyticsCollector.s(this.eventTime, this.format, this.evaluation, listener2);
        return;
    }
  }
}
