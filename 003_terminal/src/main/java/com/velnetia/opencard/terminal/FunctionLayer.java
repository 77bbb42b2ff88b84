package com.velnetia.opencard.terminal;

import opencard.core.terminal.CardTerminalIOControl;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * This abstract class represents the command set of a reader family. It
 * sends the reader commands through the protocol layer, which itself uses the
 * communication layer.
 */
public abstract class FunctionLayer implements VelnetiaConstant {

	/**
	 * The physical link to the reader.
	 */
	protected CommunicationLayer physical_layer = null;

	/**
	 * The block protocol used to talk to the reader.
	 */
	protected ProtocolLayer transport_layer = null;

	/**
	 * A ResourceHandler object providing localized messages.
	 */
	protected ResourceHandler msg = null;

	/**
	 * Receives the answers of the communication layer while it is opened.
	 */
	protected byte[] receivebuffer = new byte[260];

	/**
	 * Holds a reader command: byte 0 the command, then the APDU, and from 264 the frame for
	 * the tail of a long command.
	 */
	protected byte[] bufferCommand = new byte[277];

	/**
	 * The firmware version read from the reader.
	 */
	protected String firmwareVersion = null;

	/**
	 * Whether the ISO standard TPDU structure is used.
	 */
	protected boolean TPDUIsISO = true;

	FunctionLayer(CommunicationLayer communication, ProtocolLayer protocol, ResourceHandler msgHandler)
			throws FunctionLayerException {
		physical_layer = communication;
		transport_layer = protocol;
		msg = msgHandler;
	}

	/**
	 * Sets whether the ISO standard TPDU structure is used.
	 */
	public void setTPDUMode(boolean isISO) {
		TPDUIsISO = isISO;
	}

	/**
	 * Turns a byte, possibly sign-extended, into its unsigned value 0..255.
	 */
	protected int convertByte(int byteToConvert) {
		return byteToConvert & 0xFF;
	}

	public abstract void open(String firmware) throws FunctionLayerException;

	public abstract void close() throws FunctionLayerException;

	public abstract String getFirmwareVersion() throws FunctionLayerException;

	public abstract byte[] powerUpSlot(int slotID, boolean slotDown, int ms) throws FunctionLayerException;

	public abstract byte[] powerDownSlot(int slotID, int ms) throws FunctionLayerException;

	public abstract ResponseAPDU TransmitAPDU(int slotProtocolUsed, int slotID, CommandAPDU capdu, int lc,
			int le, int caseAPDU, int ms) throws FunctionLayerException;

	public abstract byte[] sendTerminalCommand(byte[] command) throws FunctionLayerException;

	public abstract byte[] getSlotStatus(int slotID, boolean modeOfReader) throws FunctionLayerException;

	public abstract void clearDisplay() throws FunctionLayerException;

	public abstract void display(String message) throws FunctionLayerException;

	public abstract String keyboardInput(CardTerminalIOControl ioControl) throws FunctionLayerException;
}
