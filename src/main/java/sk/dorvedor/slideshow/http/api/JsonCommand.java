/*
 * Adapts commands that produce a JSONObject to the HTTP API: process calls processToJson and sends
 * the result as an application/json body. Any exception is logged with the subclass name and
 * replaced by {"error":"errUnknown"}, still with status 200.
 */
package sk.dorvedor.slideshow.http.api;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract API command that is evaluated as a JSON command
 */
public abstract class JsonCommand extends Command {

    private static final Logger LOG = LoggerFactory.getLogger(JsonCommand.class);

    @Override
    public NanoHTTPD.Response process(Map<String, List<String>> parameters) {
        String response;
        try {
            response = processToJson(parameters).toString();
        } catch (Exception ex) {
            LOG.warn("Error while processing command {}", getClass().getSimpleName(), ex);
            response = "{\"error\":\"errUnknown\"}";
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", response);
    }

    protected abstract JSONObject processToJson(Map<String, List<String>> parameters) throws IOException, SQLException, ParseException, JSONException;
}
