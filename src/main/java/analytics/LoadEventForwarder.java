/*
 * Bundles an EventTime with LoadEventInfo and MediaLoadData and, once per listener, forwards all
 * three plus the listener to a DefaultAnalyticsCollector method chosen by kind. The fields are
 * final, so this class passes the same load data unchanged to each listener.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

public final class LoadEventForwarder implements ListenerSet.Event {
    public final int kind;
    public final EventTime eventTime;
    public final LoadEventInfo loadInfo;
    public final MediaLoadData loadData;

    public LoadEventForwarder(EventTime eventTime, LoadEventInfo loadInfo,
                              MediaLoadData loadData, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.loadInfo = loadInfo;
        this.loadData = loadData;
    }

    @Override
    public void invoke(Object listenerObject) {
        // Kind 0 picks c0 and 1 picks N; anything else, such as 2, picks x.
        switch (kind) {
            case 0:
                // Argument order matches the constructor's, with the listener appended.
                DefaultAnalyticsCollector.c0(eventTime, loadInfo, loadData, (AnalyticsListener) listenerObject);
                break;
            case 1:
                DefaultAnalyticsCollector.N(eventTime, loadInfo, loadData, (AnalyticsListener) listenerObject);
                break;
            default:
                DefaultAnalyticsCollector.x(eventTime, loadInfo, loadData, (AnalyticsListener) listenerObject);
                break;
        }
    }
}
