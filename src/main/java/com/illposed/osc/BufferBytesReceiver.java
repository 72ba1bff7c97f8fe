package com.illposed.osc;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A simple {@link BytesReceiver} implementation.
 * Writes the bytes into a given {@link ByteBuffer}, and gives a byte-array from it.
 */
public class BufferBytesReceiver implements BytesReceiver {

	private final ByteBuffer buffer;

	public BufferBytesReceiver(final ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public BytesReceiver clear() {
		((Buffer) buffer).clear();
		return this;
	}

	@Override
	public BytesReceiver put(final byte b) {
		// The buffer never grows: a put past its limit throws BufferOverflowException.
		buffer.put(b);
		return this;
	}

	@Override
	public byte[] toByteArray() {
		((Buffer) buffer).flip();
		// After the flip, remaining counts the bytes put since clear; after 5 puts the array holds
		// 5 bytes. Clear before putting again.
		final var packetBytes = new byte[buffer.remaining()];
		buffer.get(packetBytes);
		return packetBytes;
	}
}
