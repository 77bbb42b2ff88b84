package com.velnetia.opencard.service.op;

/**
 * Passes INS 0x24 so Result looks up the status word message for this command.
 */
public class PINResult extends Result
{
	public PINResult(int aResult)
	{
		super(aResult,(byte)0x24);
	}
	public PINResult(String aMessage)
	{
		super(aMessage);
	}
}
