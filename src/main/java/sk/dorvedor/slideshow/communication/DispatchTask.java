/*
 * Packages one deferred call as a Runnable: the kind code picks which static handler run()
 * invokes, and arg and payload are cast to that handler's parameter types only when it runs.
 */
package sk.dorvedor.slideshow.communication;

import sk.dorvedor.slideshow.http.HttpServer;

import udt.UDTSocket;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object arg;
    public final Object payload;

    public DispatchTask(Object payload, Object arg, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.arg = arg;
    }

    /**
     * Shortcut for kind 1, so run() calls confirmRunNext with the id as arg and the mid as
     * payload.
     */
    public DispatchTask(Integer id, String mid) {
        this.kind = 1;
        this.arg = id;
        this.payload = mid;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CommunicationService.confirmPrepareNext((Integer) arg, (String) payload);
                break;
            case 1:
                CommunicationService.confirmRunNext((Integer) arg, (String) payload);
                break;
            // Any kind other than 0 or 1 is treated as a tunnel hand-off, with payload as the
            // handler and arg as the socket.
            default:
                Ipv8CommunicationServer.runTunnelHandler((HttpServer.TunnelHandler) payload, (UDTSocket) arg);

        }
    }
}
