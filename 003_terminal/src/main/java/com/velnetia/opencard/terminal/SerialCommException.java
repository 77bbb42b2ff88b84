package com.velnetia.opencard.terminal;

 /**
 * Describes an exception related with the serial communication layer.
 * These exceptions are used for all exceptions thrown by the Serial
 * communication object.
 */
 
public class SerialCommException extends CommunicationLayerExcep {
	
	//-----------------------------------------------------------------------//
	// CONSTRUCTORS
	//-----------------------------------------------------------------------//

	/** 
	 * Creates a new <code>SerialCommException</code>.
	 */
	public SerialCommException() {
		// The message stays null, so getMessage returns null for this form.
		super();
	}

	/** 
	 * Creates a new <code>SerialCommException</code> with error
	 * message.
	 * @param msg Error message to be set in the exception.
	 */
	public SerialCommException(String msg) {
		// SerialComm passes the underlying exception's message here, which may itself be null.
		super(msg);
   	}
}
