package com.illposed.osc;

import java.util.LinkedList;
import java.util.List;

/**
 * This {@link BytesReceiver} implementation creates an intermediate
 * byte[] object for every out-coming data byte, and puts them
 * into a list.
 * Creating the byte[] packet from it, will iterate the list,
 * and copy every byte[] into the packet.
 */
public class ByteArrayListBytesReceiver implements BytesReceiver {

	private final List<byte[]> buffer = new LinkedList<>();
	/**
	 * Counts the bytes.
	 */
	private int pos = 0;

	@Override
	public BytesReceiver clear() {
		buffer.clear();
		// Reset together with the list so the output length always matches the stored bytes.
		pos = 0;
		return this;
	}

	@Override
	public BytesReceiver put(final byte b) {
		buffer.add(new byte[]{ b });
		pos++;
		return this;
	}

	@Override
	public byte[] toByteArray() {
		// pos always equals the total length of the stored arrays, so the copy fills the result
		// exactly; three puts give a 3-byte array.
		final var packetBytes = new byte[pos];
		var bufferPos = 0;
		for (final var b : buffer) {
			System.arraycopy(b, 0, packetBytes, bufferPos, b.length);
			bufferPos += b.length;
		}
		return packetBytes;
	}
}
