package com.velnetia.opencard.terminal;

/**
* Terminal exception
*/
public class  ThreadCardTerminalExcep  extends Exception 
{
	/**
	* Constructor.
	*/
	public ThreadCardTerminalExcep()
        {
		super();
	}

	/**
	* Constructor
	*
	* @param msg Exception's string message
	*/
	public ThreadCardTerminalExcep(String msg)
        {
		// Exception keeps the message for getMessage.
		super(msg);
	}
}
