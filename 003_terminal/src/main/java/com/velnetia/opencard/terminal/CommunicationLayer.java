package com.velnetia.opencard.terminal;

/**
 * This abstract class represents the physical link to the reader (a serial
 * port for instance). It defines the byte level methods used by the
 * protocol and function layers.
 */
public abstract class CommunicationLayer implements VelnetiaConstant {

	/**
	 * The name of the terminal, used as the owner of the port.
	 */
	protected String getName = null;

	/**
	 * The address of the port, e.g. <code>COM1</code> or <code>/dev/ttyS0</code>.
	 */
	protected String getAddress = null;

	/**
	 * A ResourceHandler object providing localized messages.
	 */
	protected ResourceHandler msg = null;

	CommunicationLayer(String name, String address, ResourceHandler msgHandler) {
		getName = name;
		getAddress = address;
		msg = msgHandler;
	}

	/**
	 * Opens the link and sets it up with the reader.
	 * @param buf Buffer receiving the reader's answers.
	 * @param timeout The receive timeout in milliseconds once the link is set up.
	 * @return <code>true</code> if the reader answered.
	 */
	public abstract boolean open(byte[] buf, int timeout) throws CommunicationLayerExcep;

	/**
	 * Closes the link.
	 */
	public abstract void close() throws CommunicationLayerExcep;

	/**
	 * Reads one byte.
	 * @return The byte read (0 to 255), or -1 if none arrived within the receive timeout.
	 */
	public abstract int read() throws CommunicationLayerExcep;

	/**
	 * Writes a byte buffer.
	 */
	public abstract void write(byte[] buffer) throws CommunicationLayerExcep;
}
