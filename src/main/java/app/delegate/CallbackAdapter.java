/*
 * Holds a target object and an integer kind, and implements five unrelated callback interfaces.
 * Each callback casts the target to the type it needs and hands it, with the callback's arguments,
 * to another class. Only run reads kind, so an instance works only through the callbacks whose
 * cast matches its target's runtime type.
 */
package app.delegate;

import android.os.Bundle;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.media3.exoplayer.video.VideoFrameReleaseHelper;
import androidx.media3.extractor.BinarySearchSeeker;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.JavaAdapter;

import sk.dorvedor.slideshow.gui.ShowHelperImpl;
import sk.dorvedor.slideshow.utils.Consumer;

/**
 * Forwards each callback to a static helper on the wrapped target; kind selects the
 * {@link ContextAction} behaviour.
 */
public final class CallbackAdapter
    implements
        InputConnectionCompat.OnCommitContentListener,
        VideoFrameReleaseHelper.DisplayHelper.Listener,
        BinarySearchSeeker.SeekTimestampConverter,
        ContextAction,
        Consumer
{
    public final int kind;
    /**
     * Cast on every call, so a target of the wrong type fails with ClassCastException inside that
     * callback.
     */
    public final Object target;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onCommitContent(InputContentInfoCompat address, int oid, Bundle paramsString) {
        return InputConnectionCompat.a((android.view.View) this.target, address, oid, paramsString);
    }

    @Override
    public final void accept(Object value) {
        ShowHelperImpl.invokeInterruptIfPlayId((ShowHelperImpl) this.target, (Integer) value);
    }

    @Override
    public final void onDefaultDisplayChanged(android.view.Display display) {
        VideoFrameReleaseHelper.a((androidx.media3.exoplayer.video.VideoFrameReleaseHelper) this.target, display);
    }

    @Override
    public final long timeUsToTargetTime(long timeUs) {
        // Calls an instance method on the target and passes timeUs through unchanged.
        return ((androidx.media3.extractor.FlacStreamMetadata) this.target).getSampleNumber(timeUs);
    }

    @Override
    public final Object run(Context cx) {
        // Kind 3 takes the Script path; every other kind, for example 0, goes to Global.
        return switch (this.kind) {
            case 3 -> JavaAdapter.b((org.mozilla.javascript.Script) this.target, cx);
            default -> org.mozilla.javascript.tools.shell.Global.a((org.mozilla.javascript.tools.shell.Global) this.target, cx);
        };
    }
}
