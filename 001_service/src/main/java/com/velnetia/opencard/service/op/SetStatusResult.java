/*
 * Wraps a SET STATUS status word as a Result.
 */
package com.velnetia.opencard.service.op;

public class SetStatusResult extends Result
{
	public SetStatusResult(int aResult)
	{
		super(aResult,OP_APDU_INS_SET_STATUS);
	}

}
