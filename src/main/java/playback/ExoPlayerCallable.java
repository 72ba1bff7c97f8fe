/*
 * Callable that runs one of three static player operations on the stored wrapper, picked by the
 * constructor's mode, and returns that operation's result.
 */
package playback;

import java.util.concurrent.Callable;

import sk.dorvedor.slideshow.music.ExoPlayerWrapper;

public final class ExoPlayerCallable implements Callable {
    public final ExoPlayerWrapper wrapper;
    public final int mode;

    public ExoPlayerCallable(ExoPlayerWrapper wrapper, int mode) {
        this.mode = mode;
        this.wrapper = wrapper;
    }

    @Override
    public final Object call() {
        // Modes 0 and 1 pick the first and second call; any other value, not just 2, falls through
        // to the third.
        switch (mode) {
            case 0:
                return ExoPlayerWrapper.firstPlayerCall(wrapper);
            case 1:
                return ExoPlayerWrapper.secondPlayerCall(wrapper);
            default:
                return ExoPlayerWrapper.thirdPlayerCall(wrapper);
        }
    }
}
