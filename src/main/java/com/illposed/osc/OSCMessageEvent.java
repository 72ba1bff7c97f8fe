package com.illposed.osc;

import com.illposed.osc.argument.OSCTimeTag64;

import java.util.EventObject;

/**
 * Encapsulates a {@link OSCMessage} received.
 */
public class OSCMessageEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final OSCMessage message;
	private final OSCTimeTag64 time;

	/**
	 * Construct a new event.
	 * @param source The source of the event.
	 * @param time The time tag of the message.
	 * @param message Simple message.
	 */
	public OSCMessageEvent(final Object source, final OSCTimeTag64 time, final OSCMessage message) {
		// EventObject rejects a null source with IllegalArgumentException; time and message are
		// kept as given.
		super(source);
		this.time = time;
		this.message = message;
	}

	public OSCMessage getMessage() {
		return message;
	}
}
