package com.illposed.osc;

/**
 * Selects the incoming messages of interest.
 */
public interface MessageSelector {
	boolean isInfoRequired();
	/**
	 * Returns true when the given event's message is of interest.
	 */
	boolean matches(OSCMessageEvent event);
}
