package com.velnetia.opencard.terminal;

import opencard.core.OpenCardException;

/**
 * Describes an exception occured in the function layer.
 */
public class FunctionLayerException extends OpenCardException {

	/**
	 * Creates a new <code>FunctionLayerException</code>.
	 */
	public FunctionLayerException() {
		super();
	}

	/**
	 * Creates a new <code>FunctionLayerException</code> with a message.
	 * @param msg The error message.
	 */
	public FunctionLayerException(String msg) {
		super(msg);
	}

}
