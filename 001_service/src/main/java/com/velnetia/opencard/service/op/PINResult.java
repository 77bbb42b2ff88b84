/*
 * Wraps a PIN change/unblock status word, or an off-card error message.
 */
package com.velnetia.opencard.service.op;

public class PINResult extends Result
{
	public PINResult(int aResult)
	{
		super(aResult,OP_APDU_INS_PIN_CHANGE_UNBLOCK);
	}
	public PINResult(String aMessage)
	{
		super(aMessage);
	}
}
