package com.velnetia.opencard.terminal;

import opencard.core.terminal.CardTerminalException;
import opencard.core.util.HexString;
import opencard.core.util.Tracer;

/**
A GSECardTerminal is used to connect GSEM terminals  to an OCF CardService. With a
GSECardTerminal, applications can interact with smart cards installed in these
terminals. Therefore, a client-server socket connection is used. After the
GSECardTerminal is attached to the CardTerminalRegistry, it begins to poll the
GSE Terminal. When it detects a card, a card events is generated. After the GSECardTerminal
is closed and the application is ended, the GSECardTerminal is dettached form the
CardTerminalRegistry and its name are parsed out of the CardServices using this
GSECardTerminal.
**/

public class GSECardTerminal extends SocketJC21CardTerminal
{
	/**
	 * Has its own tracer, separate from the one in the superclass.
	 */
	private static Tracer gseTracer = new Tracer(GSECardTerminal.class);

	private final static String DATE = "May 10, 1999";  // java Date
	private final static String NAME = "Velnetia\r\nOCF CardTerminal\r\n";
	private final static String VERSION = "2.04.001";

	/**
	* Constructor for the GSECardTerminal class.
	* @param name the name of the GSECardTerminal.
	* @param type the type of the GSECardTerminal.
  * @param address the IP address and port for the socket connection for example: 127.0.0.1:8050
	*/

	public GSECardTerminal(String name, String type, String address) throws CardTerminalException
	{
		super(name, type, address);
	}

	/**
	 * Asks the server for the card type. A reply without data counts as failure, and the server's
	 * error text is fetched and put into the exception.
	 */
	public synchronized byte[] getCardType() throws CardTerminalException
	{
		byte[] cardtypeinfo = null, cardtypeframe = null;
		
		cardtypeframe = ProtocolFrameFactory.createGetCardTypeFrame();
		gseTracer.debug("GSECardTerminal:get Simulator Type ... ", "GetCardType  RequestFrame: " + HexString.hexify(cardtypeframe));
		try
		{
			cardtypeframe = super.clientSocket.send(cardtypeframe);
			
			 // A zero length here means the server refused the request, not that the type is
			 // empty.
			 if (FrameDecoder.getDataLength(cardtypeframe)==0 )
			 {
				 String errormsg = getErrorMessage() ;
				 throw new CardTerminalException("Exception in apdu exchange for getting simulator type command ERROR: " + errormsg);
			 }else
			 {
			  	cardtypeinfo  = FrameDecoder.getData(cardtypeframe);
			 }
																
		}
		catch (TerminalSocketException e)
		{
			throw new CardTerminalException("Exception in getting simulator type : ERROR: " + e.getMessage());
		}
		return  cardtypeinfo;						
	}
	
		/**
		 * Sends the stream's contents as a single restore-context frame. Only socket and I/O
		 * errors are reported, because the reply is never read.
		 */
		public synchronized void restoreContext(java.io.InputStream restream) throws CardTerminalException  
    {
    	
			byte[] restoreInfo = null;	
	    	try
	    	{
	    		// The stream is read to its end, as available() and a single read may give only
	    		// part of the saved context.
	    		int info_len;
					restoreInfo = new byte[4096];
					java.io.ByteArrayOutputStream context = new java.io.ByteArrayOutputStream();
					while ((info_len = restream.read(restoreInfo,0,restoreInfo.length)) != -1)
						context.write(restoreInfo,0,info_len);
					restoreInfo = context.toByteArray();
	    			restoreInfo = ProtocolFrameFactory.createRestoreContextFrame(restoreInfo);
	    			gseTracer.debug("GSECardTerminal:restoring simulator context... ", "RestoreContext  RequestFrame: " + HexString.hexify(restoreInfo));
	    			restoreInfo = super.clientSocket.send(restoreInfo);
	    	}catch (TerminalSocketException e)
	    	{
	    		throw new CardTerminalException("Exception in restoring context : ERROR: " + e.getMessage());		
	    	}catch( java.io.IOException e)
			{
				throw new CardTerminalException("Exception in restoring context : ERROR: " + e.getMessage());											
			}					
    }
				
	/**
	 * Writes the context returned by the server to the stream and flushes it. The stream stays
	 * open, and the caller keeps ownership of it.
	 */
	public synchronized void saveContext(java.io.OutputStream savestream) throws CardTerminalException
	{
			byte[] saveInfo = null;	
			saveInfo = ProtocolFrameFactory.createSaveContextFrame();		
			gseTracer.debug("GSECardTerminal:saving simulator context... ", "SaveContext  RequestFrame: " + HexString.hexify(saveInfo));
	    	try
				{
					saveInfo  = super.clientSocket.send(saveInfo);	
				 // A reply without data means the save failed, and nothing is written to the
				 // stream.
				 if (FrameDecoder.getDataLength(saveInfo)==0 )
				 {
					 String errormsg = getErrorMessage() ;
					 throw new CardTerminalException("Exception in apdu exchange for saving context command ERROR: " + errormsg);
				 }else
				 {
				 	saveInfo  = FrameDecoder.getData(saveInfo);
		   		savestream.write(saveInfo,0,saveInfo.length);
					savestream.flush();
				 }		
		      
				}catch (TerminalSocketException e)
		    	{
		    		throw new CardTerminalException("Exception in saving context : ERROR: " + e.getMessage());
		    	}catch( java.io.IOException e)
				{
					throw new CardTerminalException("Exception occured in saving context : ERROR:" + e.getMessage());										
				}				
	}
	
	/**
	* Returns information about the GSECardTerminal.
	* @return a string containing this GSECardTerminal's name, type, version number and date.
	*/

	public String toString()
	{
		return (NAME + type + "\r\n" + VERSION + " - " + DATE);
	}
}
