/*
 * Acts either as a ListenerSet event or as a Predicate. As an event, owner is an EventTime and is
 * passed with index to one of four DefaultAnalyticsCollector methods. As a Predicate, owner is an
 * ItemThread checked against index. An instance is only usable in the role that matches the type
 * of owner, since each path casts it.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.utils.Predicate;

public final class ItemPredicateEvent implements ListenerSet.Event, Predicate {
    public final int kind;
    public final Object owner;
    public final int index;

    public ItemPredicateEvent(Object owner, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void invoke(Object listenerObject) {
        // 0, 1 and 2 pick m, n and c; any other kind picks a0.
        switch (kind) {
            case 0:
                DefaultAnalyticsCollector.m((EventTime) owner, index,
                        (AnalyticsListener) listenerObject);
                break;
            case 1:
                DefaultAnalyticsCollector.n((EventTime) owner, index,
                        (AnalyticsListener) listenerObject);
                break;
            case 2:
                DefaultAnalyticsCollector.c((EventTime) owner, index,
                        (AnalyticsListener) listenerObject);
                break;
            default:
                DefaultAnalyticsCollector.a0((EventTime) owner, index,
                        (AnalyticsListener) listenerObject);
                break;
        }
    }

    @Override
    public boolean test() {
        // kind is ignored here; the result comes entirely from ItemThread.isCurrentPlayId with the
        // stored owner and index.
        return ItemThread.isCurrentPlayId((ItemThread) owner, index);
    }
}
