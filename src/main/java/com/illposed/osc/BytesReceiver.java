package com.illposed.osc;

/**
 * Receives the bytes of serialized data packets.
 */
public interface BytesReceiver {

	/**
	 * Prepares the implementation to handle another data packet.
	 */
	BytesReceiver clear();

	/**
	 * Sends a single-byte datum to the underlying destination.
	 *
	 * @param b the data-byte
	 * @return this {@link BytesReceiver}, to allow call chaining
	 */
	BytesReceiver put(byte b);

	/**
	 * @return the byte-array with the serialized data
	 */
	byte[] toByteArray();
}
