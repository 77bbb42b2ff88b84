package com.velnetia.opencard.service.op;

/**
 * Passes INS 0xDA so Result looks up the status word message for this command.
 */
public class PutDataResult extends Result

{
	public PutDataResult(int aResult)
	{
		super(aResult,(byte)0xDA);
	}
	public PutDataResult(String aMessage)
	{
		super(aMessage);
	}
}
