package com.velnetia.opencard.terminal;

import opencard.core.util.Tracer;

/**
* Thread class which poll the smart card terminal
*/
public class ThreadCardTerminal extends Thread implements VelnetiaConstant
{
	/**
	* tracer for debug trace */
	private static Tracer tracer = null;

	/**
	* reference to the smart card terminal object */
	protected VelnetiaCardTerminal cardterm = null;
	
	/**
	* resource handler  */
	protected ResourceHandler  Msg = null;
	long time;
	volatile boolean continueThread = true;

	/**
	* Constructor
	* 
	* @param terminal card terminal to poll
	* @param msgHandler the global resource handler
	* @param sleepTime delay between two polls
	* @exception ThreadCardTerminalExcep exception
	*/
	ThreadCardTerminal(VelnetiaCardTerminal terminal, ResourceHandler msgHandler,long sleepTime) throws ThreadCardTerminalExcep
	{
		cardterm = terminal;
		time = sleepTime;
		Msg                = msgHandler;
		// The tracer is static, so each new instance replaces the tracer shared by all
		// instances.
		tracer = new Tracer(ThreadCardTerminal.class);
	}

	/**
	* polling action
	*/
	public void run()
	{
		tracer.debug("destroy", Msg.getDebugString("Startthread_key"));
		continueThread = true;

		while(continueThread)
		{		
			try
			{
				// The sleep comes before the poll, so the first poll waits one full delay.
				sleep(time);
				try
				{
					// A failed poll is only traced, and polling carries on.
					cardterm.poll(cardterm.getNumberOfSlot());
				}
				catch(Exception e)
				{					
					tracer.debug("run", Msg.getDebugString("pollingerrorsoccured_key"));
				}
			}
			catch(InterruptedException e)
			{
				// An interrupt is only traced; the loop goes on until destroy clears the flag.
				tracer.debug("run", Msg.getString("threaderror_key"));
			}		    
		}
	}

	/**
	* Destroy method
	*/
	public void destroy()
	{
		tracer.debug("destroy", Msg.getDebugString("threadkilled_key"));
		continueThread = false;
	}
}
