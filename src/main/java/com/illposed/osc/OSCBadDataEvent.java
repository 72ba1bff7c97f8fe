package com.illposed.osc;

import java.nio.ByteBuffer;
import java.util.EventObject;

/**
 * The event for received data that could not be parsed.
 */
public class OSCBadDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final SerializableByteBuffer data;
	private final OSCParseException exception;

	/**
	 * Construct a new event.
	 * @param source The source of the event.
	 * @param data The data which triggered the event; a read-only view of it is kept.
	 * @param exception The parse error
	 */
	public OSCBadDataEvent(final Object source, final ByteBuffer data, final OSCParseException exception) {
		super(source);
		// The read-only view shares content but keeps its own position, so the caller moving its
		// buffer does not move this one; content changes still show.
		this.data = new SerializableByteBuffer(data.asReadOnlyBuffer());
		this.exception = exception;
	}
}
