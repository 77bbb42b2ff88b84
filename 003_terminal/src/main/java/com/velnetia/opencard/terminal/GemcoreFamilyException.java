package com.velnetia.opencard.terminal;

/**
 * Exception of the Gemcore reader family, a FunctionLayerException.
 *
 */
public class GemcoreFamilyException extends FunctionLayerException
{

	/**
	 * The default Constructor.
	 */
	public GemcoreFamilyException()
	{
	}

	/**
	 * This Constructor allows the code throwing the exception to give some additional information.
	 *
	 * @param msg A short text information about the thrown exception.
	 */
	public GemcoreFamilyException(String msg)
	{
		// Hands msg to the FunctionLayerException constructor; this class adds no state of its
		// own.
		super(msg);
	}

}
