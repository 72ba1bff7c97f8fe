package sk.dorvedor.slideshow.http.page;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.utils.Couple;

/**
 * Logging configuration page.
 * <p>
 * Displays every logger that has a level explicitly assigned
 * ({@link ch.qos.logback.classic.Logger#getLevel()} is not null).
 */
public class LoggingConfigPage extends AbstractTemplatePage {

    public LoggingConfigPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    /**
     * Comparator for loggers and levels based on logger name. ROOT logger
     * always as first.
     */
    public static int compareLoggers(final Couple<String, Level> left, final Couple<String, Level> right) {
        // Equal names are checked first so that comparing ROOT with ROOT gives 0 rather than -1.
        if (left.getFirst().equals(right.getFirst())) {
            return 0;
        }
        if (left.getFirst().equals("ROOT")) {
            return -1;
        }
        if (right.getFirst().equals("ROOT")) {
            return 1;
        }
        return left.getFirst().compareTo(right.getFirst());
    }

    private List<Couple<String, Level>> getLoggers() {
        final List<Couple<String, Level>> list = new ArrayList<>();
        // The cast requires logback to be the SLF4J binding in use. Any other backend causes a
        // ClassCastException here.
        for (final Logger logger : ((LoggerContext) LoggerFactory.getILoggerFactory()).getLoggerList()) {
            // Loggers that only inherit a level have a null level. They are left out, so the page
            // lists only explicit settings.
            if (logger.getLevel() != null) {
                list.add(new Couple<>(logger.getName(), logger.getLevel()));
            }
        }
        // Sorting puts ROOT first and the rest in name order.
        list.sort(LoggingConfigPage::compareLoggers);
        return list;
    }

    private void processPost() {
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().startsWith("level-")) {
                // 6 is the length of "level-". "level-com.foo" gives the logger name "com.foo".
                final String name = entry.getKey().substring(6);
                // An empty value clears the level (ROOT keeps its level). The logger then inherits
                // from its parent again and drops out of the list.
                final Level level = entry.getValue().isEmpty() ? null : Level.toLevel(entry.getValue());
                final Logger logger = (Logger) LoggerFactory.getLogger(name);
                if (level != null || !Logger.ROOT_LOGGER_NAME.equals(logger.getName())) {
                    logger.setLevel(level);
                }
            }
        }

        // Create a new logger, if needed
        final String loggerName = params.get("new-logger");
        if (loggerName != null && !loggerName.isEmpty()) {
            ((Logger) LoggerFactory.getLogger(loggerName)).setLevel(Level.toLevel(params.get("new-level")));
        }
        resultMessage = "Configuration was successfully saved";
    }

    @Override
    protected String getTemplateName() {
        return "pages/logging_config";
    }

    @Override
    protected void process() {
        if (isPost()) {
            processPost();
        }
        // Loggers are read after the POST is applied, so the page shows the new state.
        model.put("loggers", getLoggers());
        // The empty first option posts "", which processPost turns into a null (inherited) level.
        model.put("levels", new String[]{
            "", "OFF", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL"
        });
    }
}
