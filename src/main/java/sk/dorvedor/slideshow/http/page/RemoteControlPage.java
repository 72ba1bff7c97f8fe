/*
 * Serves the remote-control page from the "pages/remote_control" template, with no request
 * handling of its own since process is empty.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

public class RemoteControlPage extends AbstractTemplatePage {

    public RemoteControlPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getTemplateName() {
        return "pages/remote_control";
    }

    @Override
    protected void process() {

    }

}
