package sk.dorvedor.slideshow.communication;

import java.util.Arrays;

import lombok.Getter;

import sk.dorvedor.slideshow.communication.address.IPAddress;

/**
 * A received packet: 1 type byte, the sender's 20-byte mid, then the payload.
 */
@Getter
public class Packet {

    private final IPAddress address;
    private final byte[] data;

    public Packet(final IPAddress address, final byte[] data) {
        this.address = address;
        this.data = data;
    }

    /**
     * @return mid of the sending peer (bytes 1 to 20)
     */
    public byte[] getPeerMid() {
        // Bytes beyond the end of data are padded with zeros; empty data throws
        // ArrayIndexOutOfBoundsException.
        return Arrays.copyOfRange(data, 1, 21);
    }
}
