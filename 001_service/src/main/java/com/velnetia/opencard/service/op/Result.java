/*
 * Turns a card status word and instruction byte into a message, a warning flag and a success test,
 * or records an off-card error looked up by key. Messages come from InterpreteResults, and a
 * leading '#' marks a warning and is stripped.
 */
package com.velnetia.opencard.service.op;

public class Result implements OPCardManagerConstants
{
	private static final char WARNING_CHAR = '#';
	private byte commandINS=(byte)0x6F;
	private boolean warning=false;
	/**
	 * Stays 0xFFFF for off-card results, because the message-only constructors never set a status
	 * word.
	 */
	private int returnProcessingState=0xFFFF;
	private String resultMessage="";

	public Result(int aResult, byte anINS)
	{
		setResult(aResult);
		setCommandINS(anINS);
		String aMessage = getValueFromINSAndSW(anINS,aResult);
		String trimedMessage = "";
		// Text of two characters or fewer is dropped, leaving an empty message and no warning.
		if (aMessage.length() > 2)
		{
			if (aMessage.charAt(0) == WARNING_CHAR)
			{
				trimedMessage=aMessage.substring(1);
				setWarning(true);
			}
			else
			{
				trimedMessage = aMessage;
				setWarning(false);
			}
		}

		setResultMessage(trimedMessage);
	}
	public Result(String aMessage)
	{
		setOffCardError(aMessage);
	}
	public Result(String domain,String aMessage)
	{
		setCommandINS(OP_APDU_OFF_CARD);
		setResultMessage(InterpreteResults.INFO.getMessageWithDomainAndKey(domain,"error","OFFCARD."+aMessage));
	}

	/**
	* Provides the result message.
	* @return the result message
	*/
	public String dump()
	{
		return getResultMessage();
	}

	public int getCommandINS()
	{
		// Masks off sign extension so the byte reads as 0 to 255, e.g. (byte)0xA4 gives 164 rather
		// than -92.
		return commandINS & 0x000000FF;
	}
	/**
	* returns the result of a command as an int (the returned status word of the smart card).
	*/
	public int getResult()
	{
		return returnProcessingState;
	}
	/**
	* returns the result of a command.
	*/
	public String getResultMessage()
	{
		return resultMessage;
	}
	public String getValueFromINSAndSW(byte ins, int sw)
	{
		return InterpreteResults.INFO.getErrorMessageWithSW("OP",ins,sw);
	}
	/**
	* Tells if returned result is a 9000.
	*/
	public boolean isOK()
	{
	 return returnProcessingState==SW_OK;
	}

	public boolean isWarning()
	{
		return warning;
	}

	protected void setCommandINS(byte anINS)
	{
		commandINS = anINS;
	}
	public void setOffCardError(String aMessage)
	{
		setCommandINS(OP_APDU_OFF_CARD);
		// The key is "OFFCARD." plus the given text, in the "error" section of the OP domain; the
		// two-argument constructor does the same for another domain.
		setResultMessage(InterpreteResults.INFO.getMessageWithDomainAndKey("OP","error","OFFCARD."+aMessage));
	}
	protected void setResult(int aResult)
	{
		returnProcessingState = aResult;
	}
	protected void setResultMessage(String aMessage)
	{
		resultMessage = aMessage;
	}
	public void setWarning(boolean b)
	{
		warning = b;
	}
}
