package sk.dorvedor.slideshow.communication.utils;

public class Hex {
    private static final char[] DIGITS_LOWER = { '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Converts array of bytes to string.
     *
     * @param data data
     * @return hex representation of data
     */
    public static char[] encodeHex(final byte[] data) {
        final int l = data.length;
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // High nibble first, so byte 0x3C becomes "3c"; masking before the shift keeps a
            // negative byte's sign bits out of the index.
            out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS_LOWER[0x0F & data[i]];
        }
        return out;
    }

    /**
     * Converts byte array to hex representation.
     *
     * @param binaryData byte array
     * @return string with hex representation of byte array
     */
    public static String encodeHexString(final byte[] binaryData) {
        return new String(encodeHex(binaryData));
    }

    public static byte[] decodeHex(String data) {
        // An odd-length input leaves its last character unread only if the loop stops first; here
        // substring(i, i + 2) throws on the final single character.
        byte[] arr = new byte[(data.length() / 2)];
        for (int i = 0; i < data.length(); i = i + 2) {
            // The cast keeps the low 8 bits, so "ff" gives -1; a non-hex pair throws
            // NumberFormatException.
            arr[i / 2] = (byte) Integer.parseInt(data.substring(i, i + 2), 16);
        }
        return arr;
    }
}
