// Stand-in for the unserved UDT library (a fork of udt-java): a session accepted from a peer,
// with the method id the client asked for; this stand-in wraps a TCP socket.
package udt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import sk.dorvedor.slideshow.communication.Peer;

public class UDTSession {

    private final int methodId;
    private final Peer peer;
    private final InetSocketAddress destination;
    private final UDTSocket socket;

    public UDTSession(final Socket socket, final int methodId, final Peer peer) throws IOException {
        this.methodId = methodId;
        this.peer = peer;
        this.destination = (InetSocketAddress) socket.getRemoteSocketAddress();
        this.socket = new UDTSocket(this, socket);
    }

    public int getMethodId() {
        return methodId;
    }

    public Peer getPeer() {
        return peer;
    }

    /**
     * @return address of the other end
     */
    public InetSocketAddress getDestination() {
        return destination;
    }

    public UDTSocket getSocket() {
        return socket;
    }
}
