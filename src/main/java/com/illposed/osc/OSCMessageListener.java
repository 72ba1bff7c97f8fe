package com.illposed.osc;

/**
 * Implement this to listen for incoming OSCMessage's.
 * @see OSCMessageEvent
 */
public interface OSCMessageListener {
    /**
     * Receives each message event; the message itself comes from getMessage.
     */
    void acceptMessage(OSCMessageEvent event);
}
