package com.velnetia.opencard.terminal;

import opencard.core.OpenCardException;

/**
 * Describes an exception occured in the communication layer.
 */
public class CommunicationLayerExcep extends OpenCardException {

	/**
	 * Creates a new <code>CommunicationLayerExcep</code>.
	 */
	public CommunicationLayerExcep() {
		super();
	}

	/**
	 * Creates a new <code>CommunicationLayerExcep</code> with a message.
	 * @param msg The error message.
	 */
	public CommunicationLayerExcep(String msg) {
		super(msg);
	}

}
