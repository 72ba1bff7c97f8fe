package sk.dorvedor.slideshow.http.api.impl;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.api.Command;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for file request: sends the content of a file, inline or as a download ("download"=1),
 * honouring a "Range" request header so media can be played and seeked in the browser.
 */
public class FileCommand extends Command {

    private static final Logger LOG = LoggerFactory.getLogger(FileCommand.class);

    private final Map<String, String> headers;

    /**
     * @param headers request headers, names in lower case
     */
    public FileCommand(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public NanoHTTPD.Response process(Map<String, List<String>> parameters) {
        String path = FileHashUtils.resolveHashToString(parameters.get("target").get(0));
        try {
            // The header is looked up as "range", so the map given to the constructor must use
            // lower-case names.
            NanoHTTPD.Response response = HttpServer.serveContentFile(path, headers.get("range"));
            boolean download = parameters.containsKey("download") && "1".equals(parameters.get("download").get(0));
            // Only the part after the last '/' is offered as the file name. With no '/',
            // lastIndexOf gives -1 and the whole path is used.
            String name = path.substring(path.lastIndexOf('/') + 1);
            // URLEncoder turns spaces into "+", which the filename* form reads literally, so they
            // are rewritten as "%20".
            response.addHeader("Content-Disposition", (download ? "attachment" : "inline")
                    + "; filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            return response;
        } catch (IOException ex) {
            LOG.warn("Can't send file '{}'", path, ex);
            // The client gets a plain-text 500 carrying the exception text.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, ex.toString());
        }
    }

}
