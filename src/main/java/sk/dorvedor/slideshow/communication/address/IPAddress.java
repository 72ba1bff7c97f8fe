package sk.dorvedor.slideshow.communication.address;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Address (IP and port) of a peer.
 */
public interface IPAddress {

    /**
     * Raw address bytes, without the port.
     */
    byte[] getIp();

    int getPort();

    /**
     * @return the IP without the port, e.g. "192.168.1.5"
     */
    String formatIp();

    InetAddress toInetAddress() throws UnknownHostException;

    InetSocketAddress toSocketAddress() throws UnknownHostException;
}
