package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.http.page.velocity.EscapeDirective;
import sk.dorvedor.slideshow.http.page.velocity.LocalizationDirective;

/**
 * Abstract implementation of pages with Velocity forms.
 */
public abstract class AbstractTemplatePage {

    protected static final String ROOT_ERROR = "_ROOT_"; //$NON-NLS-1$
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractTemplatePage.class);
    /**
     * One engine is shared by all template pages and configured once in the static block below.
     */
    private static VelocityEngine velocity = new VelocityEngine();
    private final Map<String, String> errors = new HashMap<String, String>();

    protected final Map<String, Object> model = new HashMap<String, Object>();

    protected final Map<String, String> params;
    protected final Map<String, String> files;
    protected final NanoHTTPD.Method method;

    //Vysledky metody processPost
    protected String resultMessage;
    protected String redirectTo;

    protected boolean isGet() {
        return method == NanoHTTPD.Method.GET;
    }

    protected boolean isPost() {
        return method == NanoHTTPD.Method.POST;
    }

    /**
     * Helper method to process POST or GET data from the page. In derived object.
     */
    protected abstract void process();

    /**
     * Returns name of the Velocity template, without the .vm extension
     */
    protected abstract String getTemplateName();

    /**
     * process() must run first; it may set redirectTo, errors and the model.
     */
    public String getPage() {
        //Zavolaj spracovanie POST dat
        process();

        //Vypis HTML
        if (redirectTo != null) {
            return new StringBuilder("redirect:").append(redirectTo).toString(); //$NON-NLS-1$
        }

        // A fresh context per request. Model entries are put last, so a model key named "errors",
        // "params" or "resultMessage" overrides the built-in value.
        VelocityContext context = new VelocityContext();
        context.put("errors", errors); //$NON-NLS-1$
        context.put("params", params); //$NON-NLS-1$
        context.put("resultMessage", resultMessage); //$NON-NLS-1$
        for (Map.Entry<String, Object> entry : model.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }

        //Vygeneruj stranku
        StringWriter writer = new StringWriter(128);
        Template template = getTemplate();
        template.merge(context, writer);
        return writer.toString();
    }

    public Template getTemplate() {
        // For example, "pages/audio_playlist_schedule" loads
        // /templates/web-interface/pages/audio_playlist_schedule.vm from the classpath.
        return velocity.getTemplate(new StringBuilder("/templates/web-interface/") //$NON-NLS-1$
                .append(getTemplateName()).append(".vm").toString()); //$NON-NLS-1$
    }

    /**
     * Adds an error.
     *
     * @param field parameter for which the error occured.
     * @param text  error text
     */
    protected void addError(String field, String text) {
        errors.put(field, text);
    }

    /**
     * Returns <code>true</code> if there is at least one error
     */
    protected boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    public AbstractTemplatePage(NanoHTTPD.Method method, Map<String, String> params) {
        this.params = params;
        this.files = null;
        this.method = method;
    }

    public AbstractTemplatePage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        this.params = params;
        this.files = files;
        this.method = method;
    }

    public static VelocityEngine getVelocity() {
        return velocity;
    }

    static {
        //Configure Velocity engine
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "classpath"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName()); //$NON-NLS-1$
        // Templates are loaded once from the classpath and then served from the cache.
        properties.setProperty("classpath.resource.loader.cache", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.setProperty("classpath.resource.loader.modificationCheckInterval ", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.setProperty("userdirective", LocalizationDirective.class.getName() + "," + EscapeDirective.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        properties.setProperty("runtime.introspector.uberspect", "org.apache.velocity.util.introspection.UberspectPublicFields, org.apache.velocity.util.introspection.UberspectImpl"); //$NON-NLS-1$ //$NON-NLS-2$
        // Lines containing only directives are removed from the output.
        properties.setProperty("space.gobbling", RuntimeConstants.SpaceGobbling.LINES.name()); //$NON-NLS-1$
        velocity.init(properties);
    }
}
