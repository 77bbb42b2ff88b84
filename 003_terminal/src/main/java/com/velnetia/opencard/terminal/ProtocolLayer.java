package com.velnetia.opencard.terminal;

import opencard.core.util.Tracer;

/**
 * This abstract class represents a protocol. It defines basic methods used by
 * the protocol implementations.<br>
 * The constructors are package-private, and thus can be called only in
 * subclasses of the same package.
 */

public abstract class ProtocolLayer implements VelnetiaConstant {

	//-----------------------------------------------------------------------//
	// DEFINITIONS                                                           //
	//-----------------------------------------------------------------------//

	private static Tracer tracer = null;
	
	/**
	 * A ResourceHandler object providing localized messages.
	 */
	protected ResourceHandler Msg = null;
	
	//-----------------------------------------------------------------------//
	// CONSTRUCTORS                                                          //
	//-----------------------------------------------------------------------//
	
	ProtocolLayer(int hostID, int remoteID, int timeout, CommunicationLayer comLayer, ResourceHandler msgHandler)
					throws ProtocolLayerException {
        Msg=msgHandler;
        
        hostAddress = hostID;
        remoteAddress = remoteID;  
        // The timeout goes through the setter, so a subclass override of setBlockWaitingTime also
        // runs during construction.
        setBlockWaitingTime( timeout); 
        comlayer = comLayer;
        // The tracer is static, so every construction replaces the one shared by all
        // instances.
        tracer = new Tracer(ProtocolLayer.class);
	}
	/**
	 * Leaves Msg and comlayer null and both addresses 0, so the shorter transmit overloads then
	 * pass host and remote address 0.
	 */
	ProtocolLayer() {
		setBlockWaitingTime(0);
	} 
 	
	//-----------------------------------------------------------------------//
	// PUBLIC ABSTRACT METHODS
	//-----------------------------------------------------------------------//
	
    /**
	 * Opens the protocol.
	 * @exception ProtocolLayerException If an error occurs while opening the
	 * protocol.
	 */
	public abstract void open() throws ProtocolLayerException ;

	/**
	 * Closes the protocol.
	 */
	public abstract void close() ;

	public int getBlockWaitingTime(){
		return blockWaitingTime;
	}

	/**
	 * No range check; the value is stored as given.
	 */
	public void setBlockWaitingTime(int timeout){
		blockWaitingTime = timeout;
	}

	/**
	 * Returns the host address used to set the byte NAD.
	 * @return The host address.
	 */
	protected int getHostAddress() {
		return hostAddress;
	}
	
	/**
	 * Returns the remote address used to set the byte NAD.
	 * @return The remote address.
	 */
	protected int getRemoteAddress() {
		return remoteAddress;
	}

	/** 
	 * Sends a data buffer to the reader, with the remote address as
	 * parameter.<br>
	 * @param sendData The data buffer to be sent.
	 * @return The data received from the reader.
	 * @exception ProtocolLayerException If an error occurs while sending or 
	 * receiving a frame from the protocol.
	 */
	public synchronized byte[] transmit(byte[] sendData)
	  throws ProtocolLayerException {
		// A null sendData fails here with NullPointerException before reaching the protocol.
		return transmit(getRemoteAddress(), sendData, 0, sendData.length);
	}

	/** 
	 * This method has the same effect that the method described above,
	 * except that only <code>lengthBuffer</code> bytes starting at
	 * <code>offset</code> are sent.<br>
	 * @param sendData The data buffer to be sent.
	 * @param offset The offset in data buffer to the data to be sent.
	 * @param lengthBuffer The number of bytes to be sent.
	 * @return The data received from the reader.
	 * @exception ProtocolLayerException If an error occurs while sending or 
	 * receiving a frame from the protocol.
	 */
	public synchronized byte[] transmit(byte[] sendData, 
									    int offset,
									    int lengthBuffer) 
									    throws ProtocolLayerException {
		return transmit(getRemoteAddress(), sendData, offset, lengthBuffer);
	}

	/** 
	 * This method has the same effect that the <code>transmit</code> method
	 * described above, except that the remote address is given by the caller.
	 * @param remoteAddress The remote address specified in the NAD.
	 * @param sendData The data buffer to be sent.
	 * @param offset The offset in data buffer to the data to be sent.
	 * @param lengthBuffer The number of bytes to be sent.
	 * @return The data received from the reader.
	 * @exception ProtocolLayerException If an error occurs while sending or 
	 * receiving a frame from the protocol.
	 */
	public synchronized byte[] transmit(int remoteAddress,
								byte[] sendData, int offset,
								int lengthBuffer)
								throws ProtocolLayerException {
		// All overloads end in the five-argument transmit. They lock this instance, but that
		// abstract method is not declared synchronized, so calling it directly takes no lock
		// unless a subclass adds one.
		return transmit(getHostAddress(),
						remoteAddress, sendData, offset, lengthBuffer);
	}
	
	public abstract byte[] transmit(int hostAddr, int remoteAddr, 
								byte[] sendData,
								int offset, int lengthBuffer) 
								throws ProtocolLayerException;

	/**
	 * Set only by the full constructor; the no-argument constructor leaves them 0.
	 */
	protected int hostAddress = 0;
	protected int remoteAddress = 0;
	protected int blockWaitingTime = 0;
	
	protected CommunicationLayer comlayer = null;	
}
