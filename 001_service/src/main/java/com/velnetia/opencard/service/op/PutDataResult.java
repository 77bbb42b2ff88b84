/*
 * Wraps a PUT DATA status word, or an off-card error message.
 */
package com.velnetia.opencard.service.op;

public class PutDataResult extends Result

{
	public PutDataResult(int aResult)
	{
		super(aResult,OP_APDU_INS_PUT_DATA);
	}
	public PutDataResult(String aMessage)
	{
		super(aMessage);
	}
}
