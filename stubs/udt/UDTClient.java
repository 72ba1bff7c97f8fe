// Stand-in for the unserved UDT library (a fork of udt-java): the client side of a session. This
// stand-in carries the byte stream over TCP to the same port number as the peer's UDP endpoint.
// After connecting it sends the greeting made for the peer and waits for one accept byte (1).
package udt;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Function;

import sk.dorvedor.slideshow.communication.Peer;

import udt.exception.UdtException;

public class UDTClient implements Closeable {

    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final Function<Peer, byte[]> greeting;
    private final Socket socket = new Socket();
    private UDTInputStream inputStream;
    private UDTOutputStream outputStream;

    /**
     * @param greeting makes the first bytes sent to the given peer
     */
    public UDTClient(final Function<Peer, byte[]> greeting) {
        this.greeting = greeting;
    }

    public void connect(final InetAddress address, final int port, final Peer peer) throws IOException {
        try {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            inputStream = new UDTInputStream(socket.getInputStream());
            outputStream = new UDTOutputStream(socket.getOutputStream());
            outputStream.write(greeting.apply(peer));
            outputStream.flush();
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            final int accepted = inputStream.read();
            socket.setSoTimeout(0);
            if (accepted != 1) {
                throw new UdtException("Session refused by " + address.getHostAddress() + ":" + port);
            }
        } catch (UdtException e) {
            close();
            throw e;
        } catch (IOException e) {
            close();
            throw new UdtException("Can't connect to " + address.getHostAddress() + ":" + port + ": " + e.getMessage());
        }
    }

    public void send(final byte[] data) throws IOException {
        outputStream.write(data);
    }

    public void flush() throws IOException {
        outputStream.flush();
    }

    public UDTInputStream getInputStream() {
        return inputStream;
    }

    public UDTOutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
