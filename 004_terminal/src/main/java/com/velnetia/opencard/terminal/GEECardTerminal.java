package com.velnetia.opencard.terminal;

import opencard.core.terminal.CardTerminalException;

/**
A GEECardTerminal is used to connect GEE-JC terminals to an OCF CardService. With a
GEECardTerminal, applications can interact with smart cards installed in these
terminals. Therefore, a client-server socket connection is used. After the
GEECardTerminal is attached to the CardTerminalRegistry, it begins to poll the
GSE Terminal. When it detects a card, a card events is generated. After the GEECardTerminal
is closed and the application is ended, the GEECardTerminal is dettached form the
CardTerminalRegistry and its name are parsed out of the CardServices using this
GEECardTerminal.
**/

public class GEECardTerminal extends SocketJC21CardTerminal

{
	/**
	 * These constants are used only by toString.
	 */
	private final static String DATE = "May 10, 1999";  // java Date
	private final static String NAME = "Velnetia\r\nOCF CardTerminal\r\n";
	private final static String VERSION = "2.04.001";

	/**
	* Constructor for the GEECardTerminal class.
	* @param name the name of the GEECardTerminal.
	* @param type the type of the GEECardTerminal.
  * @param address the IP address and port for the socket connection for example: 127.0.0.1:8050
	*/

	public GEECardTerminal(String name, String type, String address) throws CardTerminalException
	{
		// The superclass splits the host:port address and builds the socket client. A malformed
		// address ends in a CardTerminalException there.
		super(name, type, address);
	}

	/**
	* Returns information about the GEECardTerminal.
	* @return a string containing this GEECardTerminal's name, type, version number and date.
	*/

	public String toString()
	{
		// Builds a multi-line text from the name, the terminal type, the version and the date.
		return (NAME + type + "\r\n" + VERSION + " - " + DATE);
	}
}
