package com.illposed.osc;

/**
 * Listener for received data that could not be parsed.
 */
public interface OSCBadDataListener {
	/**
	 * Receives an event holding the unparsable bytes and their parse error.
	 */
	void badDataReceived(OSCBadDataEvent event);
}
