package com.velnetia.opencard.service.op;

/**
 * Structure of the load file result.
 * Data returned by the OnCard method after a LoadFile operation.
 */
public class LoadFileResult extends ReceiptResult {

	/**
	 * constructor.
	 *
	 * @param sw the status word to use
	 */
	public LoadFileResult(int sw) {
		// Pairs the status word with the LOAD instruction value for interpretation.
		super(sw, OPCardManagerConstants.OP_APDU_INS_LOAD);
	}
	
	/**
	 * constructor.
	 *
	 * @param msg the error message to use
	 */
	public LoadFileResult(String msg) {
		super(msg);
	}
}
