/*
 * Serializable holder for an OSC message's argument type tags, keeping the reference passed to the
 * constructor.
 */
package com.illposed.osc;

import java.io.Serializable;

/**
 * Stores meta-info about an OSC message.
 */
public class OSCMessageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final CharSequence argumentTypeTags;

	public OSCMessageInfo(final CharSequence argumentTypeTags) {
		this.argumentTypeTags = argumentTypeTags;
	}
}
