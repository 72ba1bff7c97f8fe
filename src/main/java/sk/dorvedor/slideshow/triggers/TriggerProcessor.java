/*
 * Runs user trigger scripts in an embedded Rhino JavaScript engine, with all script work going
 * through one single-thread scheduled executor. initScriptContext fills the shared static context
 * and scope, exposes an apiService object, creates an empty triggers array per event name,
 * evaluates the user code, and schedules a task every minute. evaluate queues fireEvent, which
 * declares the supplied local variables, calls every function stored under the event's name and
 * sums their numeric results. init(code) submits a TriggerCallable to the same executor and blocks
 * until its result is ready.
 */
package sk.dorvedor.slideshow.triggers;

import playback.TriggerCallable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.utils.Couple;

import app.network.ServiceThreadFactory;
import app.action.ActionRunnable;

public class TriggerProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TriggerProcessor.class);
    /**
     * One worker thread, so queued events run one at a time in submit order and never touch the
     * shared context and scope concurrently.
     */
    private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1,
            new ServiceThreadFactory(2));

    /**
     * Null context and scope mean trigger processing is off, and fireEvent returns at once.
     */
    private static Context context;
    private static Scriptable scope;
    /**
     * Handle to the per-minute task, cancelled on every re-init so that at most one such task is
     * scheduled from here.
     */
    private static ScheduledFuture<?> scheduledFuture;
    private static boolean debugOn = false;

    /**
     * Trigger processor event code
     */
    public enum EventCode {
        PANEL_CLICK,
        FACE_DETECTION,
        TIMER,
        KEY_PRESS,
        SERIAL_DATA,
        OSC_DATA;

        private EventCode() {
        }
    }

    public static Thread createThread(Runnable r) {
        Thread t = new Thread(r, "TriggerProcessorThread");
        // Daemon, so this thread alone does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    }

    /**
     * Appends local variables from map to script.
     */
    private static void appendLocalVariables(Map<String, Object> map, StringBuilder script) {
        // Emits one JavaScript declaration per entry. For example {x: 3, tags: [a, it's], s: null}
        // gives "var x = 3;", "var tags = ['a','it\'s'];" and "var s = '';". Keys are written as
        // they are, so they must be valid identifiers.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            script.append("var ");
            script.append(entry.getKey());
            script.append(" = ");

            final Object value = entry.getValue();
            if (value instanceof Number) {
                script.append(value);
            } else if (value instanceof List) {    // List of string
                // An empty list becomes [] rather than [''], which the join below would produce.
                if (((List) value).isEmpty()) {
                    script.append("[]");
                } else {
                    List<String> escaped = new ArrayList<>();
                    for (Object item : (List<?>) value) {
                        // Null list items become empty strings instead of the text "null".
                        escaped.add(item == null ? "" : escapeString(item.toString()));
                    }
                    script.append("['");
                    script.append(
                            StringUtils.join(escaped, "','"));
                    script.append("']");
                }
            } else {    // Other values will be converted to string
                script.append("'");
                script.append(escapeString(value == null ? "" : value.toString()));
                script.append("'");
            }

            script.append(";\n");
        }
    }

    public static void fireTimerEvent() {
        // Timer events carry no variables and are queued like any other event.
        TriggerProcessor.evaluate(EventCode.TIMER, Collections.EMPTY_MAP);
    }

    /**
     * Inits script context.
     */
    public static Couple initScriptContext(String code) {
        // Cancelled first so that re-init or switching processing off never leaves the previous
        // minute task running; false lets a run already in progress finish.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }

        // Code of 10 characters or fewer counts as no script, which covers the empty string
        // returned for a missing triggers file.
        if (code.length() > 10) {
            LOG.info("Creating new trigger script context");

            try {
                context = Context.enter();
                // Level -1 puts Rhino in interpreted mode, so no Java bytecode is generated for
                // the scripts.
                context.setOptimizationLevel(-1);
                scope = context.initStandardObjects();

                // Add API object into initial scope
                ScriptableObject.putProperty(scope, "apiService", Context.javaToJS(PlatformDependentFactory.getApiService(), scope));

                // Add base function definitions
                context.evaluateString(scope, "var triggers = [];"
                        + "triggers['PANEL_CLICK'] = [];"
                        + "triggers['FACE_DETECTION'] = [];"
                        + "triggers['KEY_PRESS'] = [];"
                        + "triggers['TIMER'] = [];"
                        + "triggers['SERIAL_DATA'] = [];"
                        + "triggers['OSC_DATA'] = [];\n", "<definitions>", 1, null);

                // Add triggers script
                context.evaluateString(scope, code, "<functions>", 1, null);

                // Reached only after both the definitions and the user code evaluated; the first
                // run comes one minute after init, then every minute.
                scheduledFuture = EXECUTOR.scheduleAtFixedRate(
                        new ActionRunnable(1),
                        1, 1, TimeUnit.MINUTES);
            } catch (Exception ex) {
                LOG.warn("Can't create trigger script context", ex);
                // The failure text includes the exception; no minute task is scheduled on this
                // path.
                return new Couple<>(Boolean.FALSE, "Can't compile triggers: " + ex);
            }

            return new Couple<>(Boolean.TRUE, "Triggers processing is on");
        } else {
            // Clearing both turns fireEvent into a no-op until a longer script is loaded.
            context = null;
            scope = null;
            return new Couple<>(Boolean.TRUE, "Triggers processing is off");
        }
    }

    private static String escapeString(String str) {
        // Backslashes are doubled first so the backslash added before each quote is not doubled
        // again; line breaks are dropped because a raw newline would end a single-quoted literal.
        // Example: a'b\c becomes a\'b\\c.
        return str.replace("\\", "\\\\")
                .replace("\n", "")
                .replace("\r", "")
                .replaceAll("'", "\\\\'");
    }

    public static void evaluate(final EventCode event, final Map<String, Object> localVariables) {
        // Returns immediately; the event is evaluated later on the executor thread.
        EXECUTOR.submit(() -> fireEvent(event, localVariables));
    }

    /**
     * Inits script context
     */
    public static Couple<Boolean, String> init(String code) throws InterruptedException, ExecutionException {
        // Blocks the caller until the task finishes; an exception thrown inside it comes back as
        // ExecutionException.
        Future<Couple<Boolean, String>> future = EXECUTOR.submit(new TriggerCallable(code, 1));

        return future.get();
    }

    /**
     * Inits script context with code from file.
     */
    public static void init() {
        try {
            // An absent or short triggers file yields an empty string here.
            init(TriggersUtils.loadCode());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn("Can't init triggers", e);
        }
    }

    public static boolean isDebugOn() {
        return debugOn;
    }

    public static void fireEvent(EventCode event, Map localVariables) {
        if (context == null) {
            return;
        }

        // With more than 5 tasks waiting, this event is dropped instead of growing the backlog;
        // the scheduled minute task is also counted while it waits.
        if (EXECUTOR.getQueue().size() > 5) {
            LOG.warn("Trigger executor queue has size {}, skipping trigger with eventCode {}",
                    EXECUTOR.getQueue().size(), event);
            return;
        }

        long start = System.nanoTime();

        // Fire trigger
        StringBuilder script = new StringBuilder();
        appendLocalVariables(localVariables, script);
        // The enum name matches the keys created in initScriptContext. Each registered function
        // must return a number, e.g. two functions returning 1 and 0 give count 1.
        script.append("var count = 0; var funcs = triggers['").append(event).append("'];\n");
        script.append("for (i = 0; i < funcs.length; i++) { count += funcs[i](); }\n");
        script.append("count;");

        try {
            // The value of the final "count;" statement is the script's result.
            int count = ((Number) context.evaluateString(scope, script.toString(), "<cmd>", 1, null)).intValue();
            long end = System.nanoTime();

            // Debug mode logs every event; otherwise a trace line is written only when at least
            // one action ran. Time uses integer division, so 2,500,000 ns logs as 2 ms.
            if (debugOn) {
                LOG.debug("Event {} triggered {} action(s) in {} ms", event, count, ((end - start) / 1000000L));
            } else {
                if (count > 0) {
                    LOG.trace("Event {} triggered {} action(s) in {} ms", event, count, ((end - start) / 1000000L));
                }
            }
        } catch (Exception e) {
            LOG.warn("Can't evaluate trigger script", e);
        }
    }

    public static void setDebugOn(boolean debug) {
        TriggerProcessor.debugOn = debug;
    }
}
