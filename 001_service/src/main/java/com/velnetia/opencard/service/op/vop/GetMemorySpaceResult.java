/*
 * Decodes GET MEMORY SPACE response data into free-size counts.
 */
package com.velnetia.opencard.service.op.vop;

public class GetMemorySpaceResult extends VOPResult {
	byte[] data;

    int                        eeFreeSize        = 0;
    int                        transientFreeSize = 0;

	public GetMemorySpaceResult(int val, byte ins) {
		super(val, VOP_APDU_INS_GET_MEMORY_SPACE);
	}

	public int getEeFreeSize()	{
		return eeFreeSize;
	}

	public int getTransientFreeSize()	{
		return transientFreeSize;
	}

	/**
	 * Needs four or more bytes; each pair is big-endian unsigned, so 0x12 0x34 gives 4660. Both
	 * sizes read 0 until this is called.
	 */
	public void setData(byte[] data) {
		this.data= data;

		eeFreeSize=		((data[0] <<8)&0xFF00) + (data[1]&0xFF);
		transientFreeSize=	((data[2] <<8)&0xFF00) + (data[3]&0xFF);
	}
}
