package com.velnetia.opencard.service.op;

/**
 *	Result of a verification operation.
 */
public class VerifyResult extends Result
{
    public VerifyResult(int rcode)
    {
	// The second argument to Result is always 32 (0x20) here.
	super(rcode, OP_APDU_INS_VERIFY);
    }

}
