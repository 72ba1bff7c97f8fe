/*
 * Lets executors get their threads from one of three static creators, chosen by the kind set at
 * construction. Kind 0 uses the communication service, kind 1 uses the IPv8 scheduled executor,
 * and any other value uses the trigger processor.
 */
package app.network;

import java.util.concurrent.ThreadFactory;

import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.communication.IPv8;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;

public final class ServiceThreadFactory implements ThreadFactory {

    public final int kind;

    public ServiceThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                return CommunicationService.createServiceThread(runnable);
            case 1:
                return IPv8.createScheduledExecutorThread(runnable);
            default:
                // Kind values of 2 and above, and all negative values, end up here.
                return TriggerProcessor.createThread(runnable);
        }
    }
}
