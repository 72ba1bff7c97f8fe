/*
 * Converts integers, strings, string maps and IPv4 endpoints to and from big-endian byte layouts,
 * and appends or checks message signatures. The string and map readers return the value together
 * with the offset just past it, so reads can be chained; the fixed-size readers leave advancing
 * the offset to the caller. Each serializer writes the layout its reader expects.
 */
package sk.dorvedor.slideshow.communication.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.key.PrivateKey;

public class PayloadSerializationUtils {
    public static IPAddress deserializeIpAddress(byte arr[], int off) throws PacketDecodingException {
        // The first byte is a type tag and only 4 is accepted; a record is 7 bytes: tag, four
        // address bytes, then a two-byte port.
        if (arr[off] != 4) {
            throw new PacketDecodingException("Unknown IP address type: " + arr[off]);
        } else if (arr[off+1] == 0 && arr[off+2] == 0 && arr[off+3] == 0 && arr[off+4] == 0) {
            // Four zero address bytes stand for no address, which is what serializeIpAddress
            // writes for null; the port is not read in this case.
            return null;
        }
        byte ip[] = new byte[] {arr[off+1], arr[off+2], arr[off+3], arr[off+4]};
        int port = deserializeShort(arr, off+5);
        return new IPv4Address(ip, port);
    }
    public static int deserializeInt(byte arr[], int off) {
        // Each byte is masked with 0xFF so negative bytes do not sign-extend; bytes 00 00 01 02
        // give 258.
        return (arr[off] & 0xFF) << 24 | (arr[off + 1] & 0xFF) << 16 | (arr[off + 2] & 0xFF) << 8
            | (arr[off + 3] & 0xFF);
    }
    public static long deserializeLong(byte arr[], int off) {
        // Each byte is widened to long before shifting, since an int shifted by 32 or more would
        // wrap.
        return ((long)(arr[off] & 0xFF) << 56) | ((long)(arr[off + 1] & 0xFF) << 48)
            | ((long)(arr[off + 2] & 0xFF) << 40) | ((long)(arr[off + 3] & 0xFF) << 32)
            | ((long)(arr[off + 4] & 0xFF) << 24) | ((long)(arr[off + 5] & 0xFF) << 16)
            | ((long)(arr[off + 6] & 0xFF) << 8) | (arr[off + 7] & 0xFF);
    }
    public static DeserializeData<Map<String, String>> deserializeMap(byte[] arr, int off) {
        // The count byte is read as unsigned, giving counts from 0 to 255.
        int amount = arr[off++] & 0xFF;

        if (amount == 0) {
            return new DeserializeData<>(Collections.emptyMap(), off);
        } else {
            Map<String, String> data = new HashMap<>();
            for (int i = 0; i < amount; i++) {
                // Each entry is a key string followed by a value string, and the offset returned
                // for the key is where the value starts. A repeated key keeps its last value.
                DeserializeData<String> key = deserializeString(arr, off);
                DeserializeData<String> value = deserializeString(arr, key.getOffset());
                off = value.getOffset();
                data.put(key.getValue(), value.getValue());
            }
            return new DeserializeData<>(data, off);
        }
    }
    public static int deserializeShort(byte arr[], int off) {
        // Reads big-endian unsigned 16 bits, from 0 to 65535; bytes 1F 90 give 8080.
        return ((arr[off] & 0xFF) << 8) | (arr[off + 1] & 0xFF);
    }
    public static DeserializeData<String> deserializeString(byte[] arr, int off) {
        int size = deserializeInt(arr, off);
        off += 4;
        // Empty or null string
        if (size == 0) {
            // A null written by serializeString reads back as an empty string.
            return new DeserializeData<>("", off);
        }

        // The size counts UTF-8 bytes, not characters.
        final String data = new String(arr, off, size, StandardCharsets.UTF_8);
        off += size;
        return new DeserializeData<>(data, off);
    }
    public static byte[] packSignedMessage(byte[] message, PrivateKey signKey) {
        byte[] signed = signKey.sign(message);

        // The signature follows the message with no length prefix, so a reader must know one of
        // the two lengths to split them.
        byte[] full = new byte[message.length + signed.length];
        System.arraycopy(message, 0, full, 0, message.length);
        System.arraycopy(signed, 0, full, message.length, signed.length);

        return full;
    }
    public static byte[] serializeInt(final int x) {
        return new byte[] {
            (byte) ((x >> 24) & 0xFF),
            (byte) ((x >> 16) & 0xFF),
            (byte) ((x >> 8) & 0xFF),
            (byte) (x & 0xFF)
        };
    }
    public static byte[] serializeIpAddress(IPAddress ip) {
        byte[] arr = new byte[7];
        // For null only the tag is set, leaving six zero bytes that deserializeIpAddress reads
        // back as null.
        arr[0] = 4; // IPv4
        if (ip == null) {
            return arr;
        }
        arr[1] = ip.getIp()[0];
        arr[2] = ip.getIp()[1];
        arr[3] = ip.getIp()[2];
        arr[4] = ip.getIp()[3];
        arr[5] = (byte) ((ip.getPort() >> 8) & 0xFF);
        arr[6] = (byte) (ip.getPort() & 0xFF);
        return arr;
    }
    public static byte[] serializeLong(final long x) {
        return new byte[] {
            (byte) ((x >> 56) & 0xFF),
            (byte) ((x >> 48) & 0xFF),
            (byte) ((x >> 40) & 0xFF),
            (byte) ((x >> 32) & 0xFF),
            (byte) ((x >> 24) & 0xFF),
            (byte) ((x >> 16) & 0xFF),
            (byte) ((x >> 8) & 0xFF),
            (byte) (x & 0xFF)
        };
    }
    public static void serializeMap(Map<String, String> data, OutputStream os) throws IOException {
        // OutputStream.write(int) writes only the low eight bits, forming the single count byte
        // that deserializeMap reads.
        os.write(data.size());
        for (Map.Entry<String, String> o : data.entrySet()) {
            serializeString(o.getKey(), os);
            serializeString(o.getValue(), os);
        }
    }
    public static void serializeString(String string, OutputStream os) throws IOException {
        if (string == null) {
            // Write zero size
            os.write(serializeInt(0));
        } else {
            byte[] stringBytes = string.getBytes(StandardCharsets.UTF_8);
            // First write size
            os.write(serializeInt(stringBytes.length));
            // Second write string
            os.write(stringBytes);
        }
    }
    /**
     * Throws when verify returns false; otherwise it returns with no result.
     */
    public static void verifySignedMessage(byte[] message, byte[] signature, PrivateKey remoteKey) throws PacketDecodingException {
        // Verify signature
        if (!remoteKey.verify(signature, message)) {
            throw new PacketDecodingException("Invalid signature");
        }
    }
}
