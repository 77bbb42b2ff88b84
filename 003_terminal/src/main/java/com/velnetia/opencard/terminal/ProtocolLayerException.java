package com.velnetia.opencard.terminal;

import opencard.core.OpenCardException;

/**
 * Describes an exception occured in protocol layer.
 */
public class ProtocolLayerException extends OpenCardException {

	/**
	 * Creates a new <code>ProtocolLayerException</code>.
	 */
	public ProtocolLayerException() {
		// The message stays null.
		super();
	}

	/**
	 * Creates a new <code>ProtocolLayerException</code> with a message.
	 * @param msg The error message.
	 */
	public ProtocolLayerException(String msg) {
		// msg becomes the exception message.
		super(msg);
	}

}
