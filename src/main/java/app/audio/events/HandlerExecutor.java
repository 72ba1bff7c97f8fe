/*
 * Adapts an Android Handler to the Executor interface, so each submitted Runnable is posted to the
 * handler's message queue and runs on that handler's looper thread.
 */
package app.audio.events;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    public final int type;
    public final Handler handler;

    public HandlerExecutor(int rawType, Handler handler) {
        this.type = rawType;
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable runnable) {
        // The stored code does not change the behavior, because every value reaches the default
        // branch.
        switch (this.type) {
            default:
                this.handler.post(runnable);
                return;
        }
    }
}
