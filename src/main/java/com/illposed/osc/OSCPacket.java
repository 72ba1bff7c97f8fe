package com.illposed.osc;

import java.io.Serializable;

/**
 * Represents a general OSC Packet.
 */
public interface OSCPacket extends Serializable {
}
