package sk.dorvedor.slideshow.communication.address;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import lombok.EqualsAndHashCode;

/**
 * IPv4 address with a port; equal when IP and port are equal.
 */
@EqualsAndHashCode
public class IPv4Address implements IPAddress {

    /**
     * Four bytes in network order; formatIp reads exactly indexes 0 to 3. Lombok compares arrays
     * by content, so two instances with the same bytes and port are equal.
     */
    private final byte[] ip;
    private final int port;

    public IPv4Address(final byte[] ip, final int port) {
        this.ip = ip;
        this.port = port;
    }

    public IPv4Address(final InetAddress address, final int port) {
        this(address.getAddress(), port);
    }

    public IPv4Address(final String host, final int port) throws UnknownHostException {
        this(InetAddress.getByName(host), port);
    }

    @Override
    public byte[] getIp() {
        return ip;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String formatIp() {
        // Java bytes are signed, so the mask is needed: (byte) -64 & 0xFF gives 192, not -64.
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // InetAddress.getByAddress throws UnknownHostException unless the array is 4 or 16 bytes
        // long.
        return InetAddress.getByAddress(ip);
    }

    @Override
    public InetSocketAddress toSocketAddress() throws UnknownHostException {
        return new InetSocketAddress(toInetAddress(), port);
    }

    @Override
    public String toString() {
        return formatIp() + ":" + port;
    }
}
