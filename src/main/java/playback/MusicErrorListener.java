/*
 * MediaPlayer error listener shared by music and video playback: the mode chooses the static
 * handler, and the two untyped fields are cast to that handler's arguments.
 */
package playback;

import android.media.MediaPlayer;
import android.net.Uri;

import sk.dorvedor.slideshow.gui.video.AndroidVideoViewWrapper;
import sk.dorvedor.slideshow.music.MusicPlayerImpl;
import sk.dorvedor.slideshow.utils.Consumer;

public final class MusicErrorListener implements MediaPlayer.OnErrorListener {
    public final Object second;
    public final Object first;
    public final int mode;

    public MusicErrorListener(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean onError(MediaPlayer player, int errorType, int errorCode) {
        // Modes 0 and 1 expect a MusicPlayerImpl and a Uri; any other mode expects an
        // AndroidVideoViewWrapper and a Consumer, and a mismatch throws ClassCastException only
        // when an error arrives.
        switch (mode) {
            case 0:
                // Per MediaPlayer's contract, returning true marks the error handled; false lets
                // the completion listener run.
                return MusicPlayerImpl.handlePrimaryPlayerError((MusicPlayerImpl) first, (Uri) second, player, errorType, errorCode);
            case 1:
                return MusicPlayerImpl.handleSecondaryPlayerError((MusicPlayerImpl) first, (Uri) second, player, errorType, errorCode);
            default:
                return AndroidVideoViewWrapper.handleVideoError((AndroidVideoViewWrapper) first, (Consumer) second, player, errorType, errorCode);
        }
    }
}
