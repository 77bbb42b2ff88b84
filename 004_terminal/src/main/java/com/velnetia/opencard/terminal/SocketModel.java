/*
 * Connects to a card terminal over TCP, writes command frames and reads back one length-prefixed
 * response frame per command, handing each outgoing and incoming buffer to registered listeners.
 * open must run first to create the socket and its data streams. sendData copies the command,
 * notifies out-listeners, writes it, then calls recieveData under the same lock; recieveData reads
 * the 4-byte header, then the body, and notifies in-listeners. A read failure drops the streams
 * and closes the socket, so later sends fail until open runs again.
 */
package com.velnetia.opencard.terminal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

class SocketModel implements Serializable {

	//Socket communication variables
	int portNumber;
	private String hostName;
	private Socket terminalSocket;
	private DataInputStream dataIS;
	private DataOutputStream dataOS;

	/**
	 * Copies of the last sent and last received frames; the received copy includes the 4-byte
	 * header and is what DataInEvent carries.
	 */
	private byte[] bSendBuff;
	private byte[] bRecvBuff;

	//listeners List
	private Vector inListenersList;
	private Vector outListenersList;

	public SocketModel(String host, int port) {
		inListenersList = new Vector();
		outListenersList = new Vector();
		hostName = host;
		portNumber = port;
	}

	/**
	 *		Adds a DataInListener to the SocketModel
	 */
	public synchronized void addDataInListener(DataInListener i) {
		// Membership is tested with equals, so adding a listener that is already present is
		// ignored; the removal methods likewise do nothing for absent listeners.
		if (!inListenersList.contains(i))
			// unique listeners
			inListenersList.addElement(i);
	}

	/**
	 *		Adds a DataOutListener to the SocketModel
	 */
	public synchronized void addDataOutListener(DataOutListener o) {
		if (!outListenersList.contains(o))
			// unique listeners
			outListenersList.addElement(o);
	}
	/**
	 *	Closes the communication
	 */
	public void close() throws TerminalSocketException {
		try {
			// A model that was never opened has no socket, so close does nothing then.
			if (terminalSocket != null)
				terminalSocket.close();
		} catch (IOException e) {
			throw new TerminalSocketException(
				e.getClass()
					+ "Socket Card Terminal>"
					+ "I/O error occured when closing socket");
		}
	}

	/**
	 *	Notifies all Listeners that data has been recieved
	 */
	private void notifyDataIn() {
		DataInEvent evt = new DataInEvent(this, bRecvBuff);
		Vector v;
		synchronized (this) {
			// Iterating over a snapshot lets a listener add or remove listeners during dispatch
			// without changing this round; callbacks run on the caller's thread, which still holds
			// the model lock when reached through sendData.
			v = (Vector) inListenersList.clone();
		}
		int cnt = v.size();

		for (int i = 0; i < cnt; i++) {
			((DataInListener) v.elementAt(i)).dataIn(evt);
		}
	}

	/**
	 *	Notifies all listeners that data is being sent
	 */
	private void notifyDataOut() {
		DataOutEvent evt = new DataOutEvent(this, bSendBuff);
		Vector v;
		synchronized (this) {
			v = (Vector) outListenersList.clone();
		}
		int cnt = v.size();
		for (int i = 0; i < cnt; i++)
			((DataOutListener) v.elementAt(i)).dataOut(evt);
	}

	/**
	 * Sets up the communication 
	 */
	public void open() throws TerminalSocketException {
		try {
			terminalSocket = new Socket(hostName, portNumber);
		} catch (UnknownHostException e) {
			System.out.println("Socket Card terminal:I/O Error:HOST UNKNOWN !");
			throw new TerminalSocketException(
				e.getClass()
					+ "Socket Card terminal:I/O Error:"
					+ "HOST UNKNOWN !");
		} catch (IOException e) {
			throw new TerminalSocketException(
				e.getClass()
					+ "Socket Card Terminal> "
					+ "I/O error listening socket is unavailable");
		}
		if (terminalSocket != null) {
			try {
				dataIS = new DataInputStream(terminalSocket.getInputStream());
				dataOS = new DataOutputStream(terminalSocket.getOutputStream());
			} catch (IOException e) {
				// Stream creation failed, so the connected socket is closed before reporting; if
				// that close fails, its exception is thrown instead of the stream error.
				try {
					terminalSocket.close();
				} catch (IOException f) {
					throw new TerminalSocketException(
						f.getClass()
							+ "Socket Card Terminal>"
							+ "I/O error occured when closing socket");
				}
				throw new TerminalSocketException(
					e.getClass()
						+ "Socket Card Terminal>"
						+ "I/O error occurs at stream creation");
			}

		} else {
			throw new TerminalSocketException(
				"No listening socket available....");
		}

	}
	/**
	 *     Recieves data from the card terminal
	 */
	protected void recieveData() throws TerminalSocketException {
		byte[] bReadBuff = new byte[4];
		byte[] allData = null;
		ByteArrayOutputStream dt = new ByteArrayOutputStream();
		int iLen, bytesRead, totalRead, dataCounter;
		iLen = bytesRead = totalRead = dataCounter = 0;

		try {
			// the first read holds the frame header giving the total length
			dataIS.readFully(bReadBuff);
			// FrameDecoder derives the body length from the header; the upper bound keeps the
			// addition of the 4 header bytes from overflowing an int.
			dataCounter = FrameDecoder.getDataLength(bReadBuff);
			if (dataCounter < 0 || dataCounter > Integer.MAX_VALUE - 4) {
				throw new IOException("Invalid frame length");
			}
			iLen = dataCounter + 4;
			dt.write(bReadBuff, 0, bReadBuff.length);
			totalRead = bReadBuff.length;

			// Chunks are at most 4096 bytes. For a body of 10 bytes, iLen is 14, the buffer holds
			// 10, and the loop stops once totalRead reaches 14. A zero-length body gives an empty
			// buffer and skips the loop.
			bReadBuff = new byte[Math.min(iLen - totalRead, 4096)];
			while (totalRead < iLen) {
				bytesRead =
					dataIS.read(
						bReadBuff,
						0,
						Math.min(iLen - totalRead, bReadBuff.length));
				// read returns -1 at end of stream; treating that as an error stops an endless
				// loop on a closed connection.
				if (bytesRead < 0) {
					throw new IOException("Connection closed before end of frame");
				}
				dt.write(bReadBuff, 0, bytesRead);
				totalRead += bytesRead;
			}
			allData = dt.toByteArray();
			
			bRecvBuff = new byte[allData.length];
			System.arraycopy(allData, 0, bRecvBuff, 0, allData.length);
			notifyDataIn();

		} catch (IOException ioe) {
			try {
				// With dataOS cleared, later sendData calls fail with the missing-stream error
				// until open builds new streams.
				dataIS = null;
				dataOS = null;
				terminalSocket.close();
			} catch (IOException sclex) {
			}
			throw new TerminalSocketException(
				"Error in reciveData : I/O error ... Connection closed !");
		}
	}

	/**
	*		Removes a DataInListener from the SocketModel
	*/
	public synchronized void removeDataInListener(DataInListener i) {
		if (inListenersList.contains(i))
			inListenersList.removeElement(i);
	}

	/**
	 *		Removes a DataOutListener from the SocketModel
	 */
	public synchronized void removeDataOutListener(DataOutListener o) {
		if (outListenersList.contains(o))
			outListenersList.removeElement(o);
	}

	/**
	 *	Sends data to the card terminal and reads the response
	 */
	void sendData(byte[] bBuff) throws TerminalSocketException {
		synchronized (this) {
			bSendBuff = new byte[bBuff.length];
			System.arraycopy(bBuff, 0, bSendBuff, 0, bBuff.length);
			// Out-listeners see the frame before it is written, and the reply is read while the
			// lock is still held, so concurrent senders cannot interleave request and response.
			if (dataOS != null) {
				notifyDataOut();
				try {
					dataOS.write(bBuff);
				} catch (IOException ioe) {
					throw new TerminalSocketException(
						ioe.getClass() + "Error writing into Stream");
				}
				recieveData();
			} else {
				throw new TerminalSocketException(
					"I/O error writing stream does not exist");
			}
		}
	}
}
