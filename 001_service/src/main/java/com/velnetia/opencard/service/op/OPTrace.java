package com.velnetia.opencard.service.op;

import opencard.core.util.Tracer;

public class OPTrace extends Tracer
{
	/**
	 * Each type selects the message prefix used in trace().
	 */
	public static final int NO_MODE = 0;
	public static final int TO_CARD   = 1;
	public static final int FROM_CARD = 2;
	public static final int INFO      = 3;
	public static final int ERROR     = 4;
	public static final int CMD_NAME  = 5;


  private String myClass;
  private Object me ;
  /**
   * The constructors always overwrite this with their displayTrace argument.
   */
  boolean isTraceOn = true;
  public OPTrace(Object owner, Class debugClass,boolean displayTrace )
  {
	super(owner,debugClass);
	setTraceOn(displayTrace);
  }
  public OPTrace(Object owner, String debugClassName,boolean displayTrace )
  {
	super(owner,debugClassName);
	setTraceOn(displayTrace);
  }
  public boolean isTraceOn()
  {
  	return isTraceOn;
  }
  public static void main(String[] argv)
  {
  	OPTrace trace;
  	trace = new OPTrace(null,"com.velnetia.opencard.service.op",true);
  	trace.traceInfo("toto");
  	trace.traceToCard("00 11 22 25 54 65");
  	trace.traceFromCard("90 00");
  	trace.traceError("error in OCF layers...");

  }
  public void setTraceOn(boolean showMessage)
  {
  	isTraceOn = showMessage;
  }

  protected void trace(int type,String anArgument)
  {
		// When tracing is off, nothing reaches the Tracer.
		if (isTraceOn)
		{
			StringBuffer message = null;
			switch ( type )
			{
				case OPTrace.ERROR:
					// ERROR, FROM_CARD, TO_CARD and CMD_NAME get the prefixes "*** ", "<- ", "-> "
					// and "CMD: ". A null argument in these branches is appended as "null".
					message = new StringBuffer("*** ").append(anArgument);
					break;
				case OPTrace.FROM_CARD:
					message = new StringBuffer("<- ").append(anArgument);
					break;
				case OPTrace.TO_CARD:
					message = new StringBuffer("-> ").append(anArgument);
					break;
				case OPTrace.CMD_NAME:
					message = new StringBuffer("CMD: ").append(anArgument);
					break;
				case OPTrace.INFO:
				default:
					// Null is turned into an empty message only for INFO and unknown types.
					if (anArgument == null)
					{
						anArgument = "";
					}
					message = new StringBuffer(anArgument);
					break;
			}
			// Every type is sent at Tracer info level with the label "trace".
			info("trace",message.toString());
		}
  }
  /**
  * Send special message that are send through the opencard trace mecanism<br>
  * concerning send command<br>
  * @param anArgument the message to display
  */
   public void traceCommandName(String anArgument)
   {
		this.trace(CMD_NAME,anArgument);
	}
	/**
	* Send special message that are send through the opencard trace mecanism<br>
	* concerning error<br>
	* @param anArgument the message to display
	*/
   public void traceError(String anArgument)
  {
  	this.trace(ERROR,anArgument);
  }
	/**
	* Send special message that are send through the opencard trace mecanism<br>
	* concerning received data from the card<br>
	* @param anArgument the message to display
	*/
  public void traceFromCard(String anArgument)
  {
  	this.trace(FROM_CARD,anArgument);
  }
  /**
	* Send special message that are send through the opencard trace mecanism<br>
	* concerning information<br>
	* @param anArgument the message to display
	*/
  public void traceInfo(String anArgument)
  {
  	this.trace(INFO,anArgument);
  }
  /**
	* Send special message that are send through the opencard trace mecanism<br>
	* concerning data sent to the card<br>
	* @param anArgument the message to display
	*/
  public void traceToCard(String anArgument)
  {
  	this.trace(TO_CARD,anArgument);
  }

}
