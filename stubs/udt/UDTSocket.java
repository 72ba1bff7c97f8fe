// Stand-in for the unserved UDT library (a fork of udt-java): the stream pair of an accepted
// session; this stand-in wraps a TCP socket.
package udt;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public class UDTSocket implements Closeable {

    private final UDTSession session;
    private final Socket socket;
    private final UDTInputStream inputStream;
    private final UDTOutputStream outputStream;

    UDTSocket(final UDTSession session, final Socket socket) throws IOException {
        this.session = session;
        this.socket = socket;
        this.inputStream = new UDTInputStream(socket.getInputStream());
        this.outputStream = new UDTOutputStream(socket.getOutputStream());
    }

    public UDTInputStream getInputStream() {
        return inputStream;
    }

    public UDTOutputStream getOutputStream() {
        return outputStream;
    }

    public UDTSession getSession() {
        return session;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    @Override
    public String toString() {
        return "UDTSocket{" + socket.getRemoteSocketAddress() + ", methodId=" + session.getMethodId() + "}";
    }
}
