package com.velnetia.opencard.terminal;

import java.util.Properties;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.core.util.Tracer;
import opencard.opt.terminal.TerminalCommand;

/**
A SocketJC21CardTerminal is used to connect GSEM terminals and GEE-JC terminals to an 
OCF CardService. With a SocketJC21CardTerminal, applications can interact with smart
cards installed in these terminals. 
therefore a client-server socket connection is used. After the SocketJC21CardTerminal 
is attached to the CardTerminalRegistry, it begins to poll the TMS. When it 
detects a card a card events is generated. After the SocketJC21CardTerminal is closed
 and the application is ended, the SocketJC21CardTerminal is dettached form the CardTerminalRegistry
 and its name are parsed out of the CardServices using this SocketJC21CardTerminal.
**/

public class SocketJC21CardTerminal
	extends CardTerminal implements Pollable, TerminalCommand
  
{
	/**
	 * Replaced by a freshly opened client each time poll reconnects. poll and the methods that
	 * send on it hold the terminal's lock.
	 */
	protected TerminalSocketClient clientSocket;
	static Tracer ctracer = new Tracer(SocketJC21CardTerminal.class);
  
	private  CardID cardID;
	/**
	 * True while the server answers status requests. isCardPresent also reports this flag as card
	 * presence.
	 */
	boolean activated = false;
	/**
	 * Parsed once in the constructor and reused by poll for every reconnect.
	 */
	String serverAddress = "";
	int portNumber = 0;

	private final static String DATE = "March 23, 2000";  // java Date
	private final static String NAME = "Velnetia\r\nOCF CardTerminal\r\n";
	private final static String VERSION = "2.03.003";

	/**
	* Constructor for the SocketJC21CardTerminal class.
	* @param name the name of the SocketJC21CardTerminal.
	* @param type the type of the SocketJC21CardTerminal.
  * @param address the IP address and port for the socket connection for example: 127.0.0.1:8050
	*/

	protected SocketJC21CardTerminal(String name, String type, String address) throws CardTerminalException
	{
		super(name, type, address);
		try
		{
			int index = address.indexOf(":");
			serverAddress = address.substring(0,index);
			portNumber = Integer.parseInt(address.substring(index + 1));
			// This client is created but not opened here. poll opens its own client before the
			// first exchange.
			clientSocket = new TerminalSocketClient(serverAddress, portNumber);
		}catch (Exception e)
		{
			// also TerminalSocketException is cathcht here
			throw new CardTerminalException("Exception in SocketJC21CardTerminal constructor:\nAddress should have the Format: Server_addressValue:Port_addressValue. E.g\n 127.0.0.1:8050 or localhost:8050" );
		}
		// There is a single slot, and card events are raised for slot 0.
		addSlots(1);
	}
	
	/**
	* De-registers from the socket and card terminal deactivate status (cardRemoved event).
	*/
	public void close() throws CardTerminalException 
	{
		ctracer.info("close", "close " + getName());
		ctracer.debug("close", "remove terminal from polling-list");
		// Removed from polling first, so the registry stops calling poll before the socket is
		// closed.
		CardTerminalRegistry.getRegistry().removePollable(this);
		if (activated) cardRemoved(0);
		activated = false;
		cardID = null;
		try
		{
			if (clientSocket!=null)
			{
				clientSocket.close();
				ctracer.debug("close", "close clientSocket");
			}
		}catch ( TerminalSocketException e)
		{
			throw new CardTerminalException("Exception in close: ERROR: " + e.getMessage());					
		}
	}	
	
	/**
	* Gets the CardID if the card is activated.
	* @param slot the slot number.
	*/
	public CardID getCardID(int slot)throws CardTerminalException
	{
		// The timeout is ignored by the overload.
		return getCardID(slot, -1);
	}
	
	/**
	* Gets the CardID if card is activated.
	* @param slot the slot number.
	* @param timeout the timeout in seconds.
	*/
	public CardID getCardID(int slot, int timeout)
	{
		ctracer.info("getCardID", "get the CardID");
		// Resets only when no CardID is cached. A failing reset is swallowed, so callers must
		// handle null.
		if (cardID == null)
			try
			{
				// Always uses slot 0 and timeout 0, whatever the arguments are.
				cardID = internalReset(0, 0);
			}
			catch (CardTerminalException cte)
			{
			}
		ctracer.debug("getCardID", "return cardID...");
		return cardID;
	}
	
	/**
	* get the error result of the simulator
	* @return the error message if an error occurs while processing the simulator.
	* @throws CardTerminalException if an error occurs while processing.
	*/
	public synchronized String getErrorMessage()throws CardTerminalException
	//is never null
	{
		byte[] errorMsgFrame = null;

		try{
			  errorMsgFrame = ProtocolFrameFactory.createErrorFrame();
				ctracer.debug("SocketJC21CardTerminal:getErrorMessage... ", "ErrorMsg Frame: " + HexString.hexify(errorMsgFrame));														
				errorMsgFrame = clientSocket.send(errorMsgFrame);		
				ctracer.debug("SocketJC21CardTerminal:getErrorMessage... ", "ErrorMsg ResponseFrame: " + HexString.hexify(FrameDecoder.getFrame(errorMsgFrame)));							
	    }catch (TerminalSocketException e)
	    {	    
	       throw new CardTerminalException("Exception in getErrorMessage: ERROR: " + e.getMessage());		
      }
      
      // Starts as an empty string, so the method returns "" rather than null when the reply has no
      // data.
      String strErrMsg = "";	    
      
			if (FrameDecoder.getDataLength(errorMsgFrame)>0 )
	    { 
	    	strErrMsg = new String(FrameDecoder.getData(errorMsgFrame));
				if (strErrMsg.equals(""))
				  ctracer.debug("SocketJC21CardTerminal:getError message... ", "get Error  not supported");
			}
			return strErrMsg;
	}
	
	/**
	* get the actual status of the simulator
	*/
	public synchronized byte[] getStatus()throws CardTerminalException
	{
		byte[] statusFrame = null;
		try {
					  statusFrame = ProtocolFrameFactory.createStatusFrame();
						ctracer.debug("SocketJC21CardTerminal:getStatus... ", "Status Frame: " + HexString.hexify(statusFrame));														
						statusFrame = clientSocket.send(statusFrame);					
						ctracer.debug("SocketJC21CardTerminal:getStatus... ", "Status ResponseFrame: " + HexString.hexify(FrameDecoder.getFrame(statusFrame)));													
					}catch (TerminalSocketException e)
					{
						// A socket failure is mapped to a bare 4-byte header that declares length
						// 0. getData then returns null instead of throwing.
						statusFrame = new byte[4];
					}
					        
			 if (FrameDecoder.getDataLength(statusFrame)==0 )
	 		    ctracer.debug("SocketJC21CardTerminal:getStatus... ", "Status not supported");
			 
			 // Returns null when the server sends no status data.
			 return FrameDecoder.getData(statusFrame);													
	}
	
	/**
	* get the terminal information.
	* @return the terminal information.
	* @throws CardTerminalException if an error occurs while processing.
	*/
	public synchronized String getTerminalInfos()throws CardTerminalException
	//is never null
	{
		byte[] terminalInfoFrame = null;

		try
		{
			terminalInfoFrame = ProtocolFrameFactory.createTerminalInfoFrame();
			ctracer.debug("SocketJC21CardTerminal:getTerminalInfos... ", "Term InfoFrame: " + HexString.hexify(terminalInfoFrame));														
			terminalInfoFrame = clientSocket.send(terminalInfoFrame);		
			ctracer.debug("SocketJC21CardTerminal:getTerminalInfos... ", "Term Info ResponseFrame: " + HexString.hexify(FrameDecoder.getFrame(terminalInfoFrame)));													
	   	}catch (TerminalSocketException e)
	    {	    
	       throw new CardTerminalException("Exception in getTerminalInfos: ERROR: " + e.getMessage());		
      }
      
      String strTerminalInfos = "";	    
			if (FrameDecoder.getDataLength(terminalInfoFrame)>0 )
			{ 	
	      strTerminalInfos = new String(FrameDecoder.getData(terminalInfoFrame));
			  if (strTerminalInfos.equals(""))
					ctracer.debug("SocketJC21CardTerminal:getTerminalInfos... ", "getTerminalInfos  not supported");		
			}
			return strTerminalInfos;
	}
	
	
	/**
	* Identifies features of the card terminal. 
	* If the Properties object is empty, it is not extended.
	* @param support the Properties object that is going to be extended.
	*/
	protected Properties internalFeatures(Properties support)
	{
		ctracer.info("internalFeatures", "");
		// Returns the Properties object unchanged and adds no features.
		return support;
	}
	/**
	* Resets the card. 
	* This method sends a Reset command to the card via the socket connection. If the 
	* card answers with an ATR (Answer To Reset), the CardID is returned. 
	* @param slot the slot number.
	* @param timeout the timeout in milliseconds.
	*/
	protected synchronized CardID internalReset(int slot, int timeout)throws CardTerminalException
	{
		ctracer.info("internalReset", "");
		byte[] byteAnswerFrame = null, atrFrame = null;
    try{
				  // The timeout travels as data of the ATR request.
				  atrFrame = ProtocolFrameFactory.createATRFrame(timeout);		
					ctracer.debug("SocketJC21CardTerminal:internalReset... ", "ATR Frame: " + HexString.hexify(atrFrame));										
					byteAnswerFrame =  clientSocket.send(atrFrame);
				  ctracer.debug("SocketJC21CardTerminal:internalReset... ", "ATR Response Frame: " + HexString.hexify(FrameDecoder.getFrame(byteAnswerFrame)));									 
	    }catch (TerminalSocketException e)
	    {	    
	       throw new CardTerminalException("Exception in internal Reset: ERROR: " + e.getMessage());		
      }
			// No ATR bytes means the reset failed. The server's error text goes into the
			// exception.
			if (FrameDecoder.getDataLength(byteAnswerFrame)==0 )
       {
        String errormsg = "";
        errormsg = getErrorMessage();
        throw new CardTerminalException("Exception in internal Reset: Terminal could not trigger an ATR, ERROR:" + errormsg);
      }
			// Cached so that later getCardID calls skip the reset.
			cardID = new CardID(this, slot, FrameDecoder.getData(byteAnswerFrame));
			return cardID;
	}
	
	/**
	* Sends an APDU to the card. 
	* This method accepts an APDU of CommandAPDU type. It then encodes the APDU into 
	* a Frame and forwards it to the socket connection. It then receives encoded 
	* Frames and decodes them, if any. If errors occur, Exceptions are raised.
	* 
	* @param slot the slot number.
	* @param capdu the CommandAPDU to be sent.
	* @param ms the timeout in milliseconds.
	* @return the ResponseAPDU received from the card.
	*/
	protected ResponseAPDU internalSendAPDU(int slot, CommandAPDU capdu, int ms)throws CardTerminalException
	{
		byte[] apdu = null, response = null;

		apdu = capdu.getBytes();	
		// This classification only selects the trace message. The APDU bytes are sent unchanged.
		if (apdu.length == 4)            /* Case 1 short   CLA INS P1 P2 */
    ctracer.debug("internalSendAPDU", "apdu exchange case 1 command");
    else
    if (apdu.length == 5)            /* Case 2s2 short  CLA INS P1 P2 P3 */
     ctracer.debug("internalSendAPDU", "apdu exchange case 1 command");
    else if ( apdu[4]+5 == apdu.length) 
			ctracer.debug("internalSendAPDU", "apdu exchange case 2 command");
		else ctracer.debug("internalSendAPDU", "apdu exchange case 4 command");//Case 4s2  short CLA INS P1 P2 P3 [data] 00
			
		response = internalSendAPDU(apdu);
					
		// An empty reply counts as a failed exchange. The server is asked for the reason before
		// the exception is thrown.
		if (FrameDecoder.getDataLength(response)==0 )
		{
			 String errormsg = getErrorMessage() ;
			 throw new CardTerminalException("Exception in apdu exchange ERROR: " + errormsg);
		}else
		{
		  apdu  = FrameDecoder.getData(response);
		  		
			ctracer.debug("internalSendAPDU", "response: " + HexString.hexify(apdu));
      ctracer.debug("internalSendAPDU", "got response: " + apdu);
    	return new ResponseAPDU(apdu);  
		}						
	}
	
	/***
	* Sends an APDU to the card. 
	* 
	* @param apdu the APDU bytes to be sent.
	* @return the response frame received from the socket.
	*/
	private synchronized byte[] internalSendAPDU(byte[] apdu)throws CardTerminalException
	{
		byte[] apduFrame = null, byteAnswerFrame = null;
		try
		{
			apduFrame = ProtocolFrameFactory.createAPDUFrame(apdu);
			ctracer.debug("SocketJC21CardTerminal:internalSendAPDU... ", "APDU Frame: " + HexString.hexify(apduFrame));									
	 		byteAnswerFrame = clientSocket.send(apduFrame);
	 		ctracer.debug("SocketJC21CardTerminal:internalSendAPDU... ", "APDU ResponseFrame: " + HexString.hexify(FrameDecoder.getFrame(byteAnswerFrame)));									
	 		return byteAnswerFrame;
	  }catch (TerminalSocketException e)
	  {	    
	    throw new CardTerminalException("Exception in internalSendAPDU: ERROR: " + e.getMessage());		
    }
	}	
	
	/**
	* @param slot the slot number.
	* @return true, if the card is present.
	*/
	public boolean isCardPresent(int slot) throws CardTerminalException 
	{
		// Reports whether the server connection is active, not whether a card was detected.
		return activated;
	}

	/**
	* Registers the simulator with card events (card insertion, card removal).
	*/	
	public void open() throws CardTerminalException 
	{
		ctracer.info("open", "open terminal: " + getName());
		ctracer.debug("open", "add terminal to polling-list");
		// From here on the registry calls poll, which opens the connection.
		CardTerminalRegistry.getRegistry().addPollable(this);
	}
	/**
	* This method is called by the OCF card service in each polling iteration. Here an 
	* information request is forwarded to the socket. If this fails, a cardRemoved event 
	* is triggered and the terminal sets its activate status to false.
	*/
	public void poll() 
	{
		// When not connected, poll tries a new socket and reports success as card insertion in
		// slot 0. When connected, a status request serves as a heartbeat. Any socket error is
		// reported as card removal, and the state is reset so the next poll reconnects.
		ctracer.info("poll", "poll " + getName() + "...");
		byte[] statusFrame = null;
		if (!activated) 
		{
			// Serialises socket replacement and the activated flag with other synchronized use of
			// this terminal.
			synchronized (this) 
			{
				try
				{
					ctracer.debug("poll", "simulator socket connection");
					clientSocket = new TerminalSocketClient(serverAddress, portNumber);
					clientSocket.open();
					ctracer.debug("poll", "simulator is present now");
					// Set before the insertion event, so isCardPresent already returns true when
					// listeners react.
					activated = true;
          cardInserted(0);
      	}catch (TerminalSocketException e) 
        {
          ctracer.debug("poll", "simulator is still absent");	
        }
  		}
		}
		else 
		{
			synchronized (this) 
			{
				try
    			{
				 		if (clientSocket!= null)
    				{	 
					  	ctracer.debug("poll", "send status command");
						  // The status reply is only traced. Only a failure changes state.
						  statusFrame = clientSocket.send(ProtocolFrameFactory.createStatusFrame());
						  ctracer.debug("poll", "send status response: " + HexString.hexify(statusFrame));
						}else
						{
							cardRemoved(0);
							cardID = null;
							activated = false;
							ctracer.debug("poll", "simulator is removed now (socket = null)" );
						}
    			} catch (TerminalSocketException e) 
    			{
    				cardRemoved(0);
  					// Clearing the cached CardID makes the next poll start again from the
  					// not-activated branch. The dead client is closed but stays, so calls fail
  					// with a CTE.
  					try { clientSocket.close(); } catch (TerminalSocketException f) { }
  					cardID = null;
  					activated = false;
  					ctracer.debug("poll", "simulator is removed now");
    			}
			}
		}
	}

	/**
	* This method resets the card if it is inserted. 
	* @param slot the slot number.
	* @param timeout the timeout in seconds.
	* @return the CardID received from the socket.
	*/
	public CardID reset(int slot, int timeout) 
		throws CardTerminalException 
	{
		return internalReset(slot, timeout);
  }
   
	//opencard.opt.terminal.TerminalCommand interface

	/**
	* send the init data to the simulator. 
	* @param data the init data to initialize the simulator.
	* @return the error message if the initialization fails.
	* @throws CardTerminalException if an error occurs while processing.
	*/
	public synchronized byte[] sendTerminalCommand(byte[] data)throws CardTerminalException
	{
		// Sends the data in an init-data frame. Returns null when the reply has no data. Any
		// returned bytes are traced as a rejection and handed back to the caller.
		byte[] initdataFrame=null,byteAnswerFrame = null;				
		try
		{
		initdataFrame = ProtocolFrameFactory.createInitDataFrame(data);
		ctracer.debug("SocketJC21CardTerminal:sendTerminalCommand... ", "Terminal cmd Frame: " + HexString.hexify(initdataFrame));														
		initdataFrame =  clientSocket.send(initdataFrame); 			
		ctracer.debug("SocketJC21CardTerminal:sendTerminalCommand... ", "Terminal cmd ResponseFrame: " + HexString.hexify(FrameDecoder.getFrame(initdataFrame)));	
		}catch (TerminalSocketException e) 
    	{
			 throw new CardTerminalException("Exception in sendTerminalCommmand: ERROR: " + e.getMessage());		
	  	}
	  	
		if (FrameDecoder.getDataLength(initdataFrame)>0)
		{
	      byteAnswerFrame = FrameDecoder.getData(initdataFrame);
	      ctracer.debug("SocketJC21CardTerminal:sendTerminalCommand... ", "Initialization data rejected : " + new String(byteAnswerFrame) );					
	      	     	
		  return byteAnswerFrame;
		}else return null;
  }
}
