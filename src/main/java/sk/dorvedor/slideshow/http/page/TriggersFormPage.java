/*
 * Serves the trigger editor page from the pages/triggers template. process applies any POST first,
 * then loads the saved workspace and the debug flag into the model, so the page shows the state
 * after the change.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.triggers.TriggersUtils;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Shows trigger editing interface.
 */
public class TriggersFormPage extends AbstractTemplatePage {

    public TriggersFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getTemplateName() {
        return "pages/triggers";
    }

    @Override
    protected void process() {
        try {
            if (isPost()) {
                processPost();
            }
            model.put("inputWorkspace", TriggersUtils.loadWorkspace());
            model.put("debug", TriggerProcessor.isDebugOn());
        } catch (IOException e) {
            LOG.error("Can't manipulate with triggers files", e);
            // I/O failures become a page error under _ROOT_, while execution and interruption
            // failures are rethrown unchecked and leave the model unfilled.
            addError("_ROOT_", e.toString());
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException("Can't process triggers page", e);
        }
    }

    /**
     * Processes HTTP POST request (can be used for changing code or turn on / off debug mode).
     */
    private void processPost() throws IOException, InterruptedException, ExecutionException {
        String turnDebug = params.get("debug");
        // A request carrying 'debug' only toggles debug mode. Any other POST saves the workspace
        // and code before TriggerProcessor.init runs, so the files are written even when init
        // reports failure.
        if (turnDebug != null) {
            TriggerProcessor.setDebugOn(Boolean.parseBoolean(turnDebug));
        } else {
            String code = params.get("code");
            TriggersUtils.saveWorkspace(params.get("workspace"));
            TriggersUtils.saveCode(code);
            // init returns a success flag and a message; the message is shown either as the result
            // message or as a _ROOT_ error.
            Couple<Boolean, String> result = TriggerProcessor.init(code);
            boolean success = result.getFirst();
            String msg = result.getSecond();
            if (success) {
                resultMessage = msg;
            } else {
                addError("_ROOT_", msg);
            }
        }
    }

}
