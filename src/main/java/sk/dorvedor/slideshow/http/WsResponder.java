/*
 * Handles WebSocket connections for NanoWSD by logging only: incoming frames at info level and I/O
 * exceptions at warn level. Open, close and pong events are ignored, and nothing is ever sent
 * back.
 */
package sk.dorvedor.slideshow.http;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsResponder extends NanoWSD.WebSocket {
    private static final Logger LOG = LoggerFactory.getLogger(WsResponder.class);

    /**
     * Passes the HTTP upgrade session to the base WebSocket class.
     */
    public WsResponder(NanoHTTPD.IHTTPSession handshakeRequest) {
        super(handshakeRequest);
    }

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
    }

    @Override
    protected void onException(IOException exception) {
        LOG.warn("Exception in WebSocket", exception);
    }

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame message) {
        LOG.info("Received message: {}", message);
    }

    @Override
    protected void onOpen() {
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) {
    }
}
