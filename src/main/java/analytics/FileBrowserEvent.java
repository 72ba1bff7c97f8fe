/*
 * Serves two roles through one object. As a ListenerSet event it treats grabber as an EventTime
 * and forwards it with flag to a DefaultAnalyticsCollector method. As an
 * AuthorizationCodeInstalledApp browser it treats grabber as a GoogleDriveGrabber and hands it the
 * authorization URL. Which role works depends on what was stored in grabber, and the wrong one
 * fails with ClassCastException.
 */
package analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;

import java.io.IOException;

import sk.dorvedor.slideshow.downloader.GoogleDriveGrabber;

public final class FileBrowserEvent implements ListenerSet.Event, AuthorizationCodeInstalledApp.Browser {

    public final Object grabber;
    public final boolean flag;
    public final int kind;

    /**
     * The boolean is stored in flag and used by both roles.
     */
    public FileBrowserEvent(int kind, Object grabber, boolean mobileAllowed) {
        this.kind = kind;
        this.grabber = grabber;
        this.flag = mobileAllowed;
    }

    @Override
    public void browse(String authorizationUrl) throws IOException {
        // kind plays no part here; only grabber, flag and the URL are passed on.
        GoogleDriveGrabber.openBrowserForAuth((GoogleDriveGrabber) grabber, flag, authorizationUrl);
    }

    @Override
    public void invoke(Object listenerObject) {
        // Kind 0 picks i and 1 picks J; any other value, such as 2, picks r.
        switch (kind) {
            case 0:
                DefaultAnalyticsCollector.i((EventTime) grabber, flag, (AnalyticsListener) listenerObject);
                break;
            case 1:
                DefaultAnalyticsCollector.J((EventTime) grabber, flag, (AnalyticsListener) listenerObject);
                break;
            default:
                DefaultAnalyticsCollector.r((EventTime) grabber, flag, (AnalyticsListener) listenerObject);
                break;
        }
    }
}
