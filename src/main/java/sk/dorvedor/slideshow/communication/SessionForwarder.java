/*
 * Adapts the UDT endpoint's session callback to the server: each session given to onSession goes
 * straight to processUdtRequests on the wrapped server.
 */
package sk.dorvedor.slideshow.communication;

import sk.dorvedor.slideshow.communication.udt.UdtEndpoint;

import udt.UDTSession;

public final class SessionForwarder implements UdtEndpoint.SessionConsumer {
    public final Ipv8CommunicationServer server;

    public SessionForwarder(Ipv8CommunicationServer server) { this.server = server; }

    @Override
    public final void onSession(UDTSession session) {
        server.processUdtRequests(session);
    }
}
