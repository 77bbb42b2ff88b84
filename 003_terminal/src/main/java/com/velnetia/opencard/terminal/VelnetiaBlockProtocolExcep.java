/*
 * Signals block protocol failures, optionally with a message; internalTransmit catches it to retry
 * after sending an R-block.
 */
package com.velnetia.opencard.terminal;

public class VelnetiaBlockProtocolExcep extends ProtocolLayerException {

	public VelnetiaBlockProtocolExcep() {
		super();
	}
	
	public VelnetiaBlockProtocolExcep(String msg) {
		super(msg);
	}
}
