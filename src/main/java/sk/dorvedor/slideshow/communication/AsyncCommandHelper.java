/*
 * Blocks a caller until a response for its request id is published from another thread, or until a
 * timeout passes. Pending waits live in a shared concurrent map keyed by request id, and each
 * holds an AtomicReference that also serves as the monitor. A waiter registers its reference, a
 * publisher fills and notifies it, and the waiter removes the entry when it returns.
 */
package sk.dorvedor.slideshow.communication;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.payload.Payload;

/**
 * Helper for asynchronous commands.
 */
@UtilityClass
public class AsyncCommandHelper {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncCommandHelper.class);
    private static final Map<Long, AtomicReference<Payload>> responseWaitingMap = new ConcurrentHashMap<>();

    /**
     * The entry is registered while the monitor is held, and wait releases that monitor. A
     * publisher therefore blocks in its own synchronized block until the wait has begun, so its
     * notify cannot be lost. A timeout of 0 waits with no limit. The result is null if nothing was
     * published.
     */
    public Payload awaitResponse(Long requestId, int timeout) {
        var lock = new AtomicReference<Payload>();

        synchronized (lock) {
            try {
                responseWaitingMap.put(requestId, lock);
                lock.wait(timeout);
            } catch (Exception e) {
                LOG.error("Exception while waiting for response from MQTT", e);
            } finally {
                return extractResponse(requestId);
            }
        }
    }

    private Payload extractResponse(Long requestId) {
        var lock = responseWaitingMap.remove(requestId);
        if (lock == null) {
            return null;
        }
        return lock.get();
    }

    /**
     * Returns false when no caller is currently waiting on this id, for example after its timeout
     * has removed the entry.
     */
    public boolean publishResponse(Long requestId, Payload response) {
        var lock = responseWaitingMap.get(requestId);
        if (lock != null) {
            synchronized (lock) {
                lock.set(response);
                lock.notifyAll();
                return true;
            }
        }
        return false;
    }
}
