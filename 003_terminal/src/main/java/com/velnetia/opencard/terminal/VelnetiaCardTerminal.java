package com.velnetia.opencard.terminal;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.SystemAccess;
import opencard.core.util.Tracer;
import opencard.opt.terminal.PowerManagementInterface;
import opencard.opt.terminal.TerminalCommand;

public class VelnetiaCardTerminal 
    extends CardTerminal
    implements VelnetiaConstant,Pollable,TerminalCommand,PowerManagementInterface
                        {

    /**
     * Javatracer instance for tracing ..
     */
    private static Tracer tracer = null;

    
    protected ResourceHandler msg = null;
    
    /** holds the release date.
     */
    private static final String RELEASE_DATE = "August 17, 2000";

    /** The card terminal version.
     */
    private static final String CARD_TERMINAL_VERSION = "4.02.001";

    /** This is to ensure a standard Vendor Name for all readers.
     */
    private static final String VENDOR_NAME = "Velnetia";
 
    /** Bit of the slot status that tells that a card is present.
     */
    private static final int CARD_PRESENT_FLAG = 4;


    /**
     * Number of Slot
     */
    private byte contactSlotCount;

    /**
     * Number of SAM
     */
    private byte samSlotCount;

    /**
     * Reader Features Supported.
     */
    private byte readerSupport;

    /**
     * The name of the Velnetia Chip core.
     */
    private String chipName;

    /**
     * This variable is useless.
     */
    private byte unusedByte;

    /**
     * Whether the reader is closed.
     */
    private boolean readerClosed=true;

    /**
     * To store if a Card is present in a specific slot.
     */
    private boolean [] cardPresentFlags = null;

    /**
     * To store the 1st Answer to Reset response.
     */
    private byte[][] atrs = null;

    /**
     * To store the card presence status of each slot.
     * This information is set by UpdateCardStatus.
     */
    private int [] slotStatus = null;

    /**
     * To store the real slot Protocols.
     */
    private int [] slotProtocols = null;

    /**
     * Hold the Firmware version of the reader.
     */
    private String firmwareVersion = null;

    /* Hold the total slots available on this reader.
     */
    private int totalSlots = 0;


	/* 
	 * Whether the registry polling is used instead of a polling thread.
	 */
	private boolean usePolling = true;

    /**
     * ChipCoreLayer.
     */
    protected FunctionLayer chipCoreLayer=null;

    /**
     * CardTerminal Polling Thread;
     */
    protected ThreadCardTerminal pollThread = null;

    /** 
     * Card terminal default timeout for this reader.
     */
    protected static int DEFAULT_TERMINAL_TIMEOUT = 5000;

    /**
     * If ISO-Standard TPDU Structure is being use.
     */
    private boolean isoTpduMode = true;

    /**
     *Constructor.
     *
     * @param String name
     * @param String type 
     * @param String serialDevice
     * @param byte Slot
     * @param byte Sam
     * @param String chipName
     * @param byte readerSupport
     * 
     */
    protected VelnetiaCardTerminal(
                                  String name, 
                                  String type, 
                                  String serialDevice,                                   
                                  byte Slot,
                                  byte Sam,
                                  String chipName,
                                  byte readerSupport,
                                  FunctionLayer function,
                                  ResourceHandler msgHandler)
					throws CardTerminalException 		{
                                      
        super(name, type,serialDevice);

        tracer= new Tracer(VelnetiaCardTerminal.class);
                         
		contactSlotCount = Slot;
		samSlotCount = Sam;
		this.chipName=chipName;
		this.readerSupport=readerSupport;
        chipCoreLayer=function;
        msg = msgHandler;

		totalSlots= contactSlotCount + samSlotCount;

		// Checked before the slot arrays are sized and the slots added to the super class.
		if (totalSlots == 0) {
		    throw new CardTerminalException(
                            msg.getString("noslotsamdefined_key"));
		}


		cardPresentFlags = new boolean [this.totalSlots];
		atrs = new byte[this.totalSlots][];
		slotStatus= new int[this.totalSlots];
		slotProtocols = new int[this.totalSlots];
                


		/* Initialization of the Card Present Flags, Answer to Reset & Slot Status */
		for (int i =0; i < this.totalSlots; i++) {
		    this.cardPresentFlags[i] = false;
		    this.atrs[i] = null;
		    this.slotStatus[i] = 0;
			this.slotProtocols[i] = -1;
		}
        /* 
		 * Add the total number of slot to the CardTerminal Object.
		 * for the Super Call
		 */
		this.addSlots(this.totalSlots);
    }
				
	public void open()
		throws CardTerminalException {
        this.open(this.chipName);
    }

	/**
	 * This method is use to Open the reader.
	 * If needed launch the poll thread.
	 */
	protected void open(String chipRequested) 
		throws CardTerminalException {
    
        int index =0;
        // Define default sleep time for sleeping.
        long sleepTime = 500;


		try {
		    System.out.println(msg.getString("cardterminalversion_key")+" " + CARD_TERMINAL_VERSION + msg.getString("date_key") + " "+ RELEASE_DATE);

		tracer.debug("open",msg.getDebugString("open_key"));
			
		this.chipCoreLayer.open(chipRequested);	
				
		// Must come before the poll below: poll and UpdateCardStatus do nothing while the reader
		// is flagged closed.
		this.SetreaderClosed(false);

		/* Get the Firmware Version of the reader. */
		this.firmwareVersion = this.chipCoreLayer.getFirmwareVersion();
		tracer.debug("open",this.firmwareVersion);

			/* Get and store the initial card status of all slots.
			 */
		tracer.debug("open",msg.getDebugString("checkslot_key")+ index);
			// The first poll reports cards already inserted when the reader is opened.
			this.poll(totalSlots);
		
            /* Code specific for Poll Method. */
            // Build file name for the card terminal properties file.

			String fileName = new StringBuffer().append(System.getProperty("java.home")).append(java.io.File.separator + "lib" + java.io.File.separator + "Gempluscardterminal.properties").toString();
			Properties props = new Properties();
			try{
				try (BufferedInputStream propsIn = new BufferedInputStream(new FileInputStream(fileName))) { props.load(propsIn); }
				this.usePolling = false;
			}catch (IOException e){
				System.out.println(msg.getString("didnotfindctfile_key"));
			}

			if(!this.usePolling){
				try{
					// A missing "polling" key gives null, and the exception lands in the catch
					// below, falling back to registry polling. Only "usesthread" (any case)
					// selects the thread.
					String pollKey = props.getProperty("polling").toLowerCase();
					if(pollKey.equals("usesthread")){
						try{
							// Sleep time in milliseconds; a missing or non-numeric value keeps
							// 500.
							String sleeptimevalue = props.getProperty("sleeptime");
							sleepTime = Long.parseLong(sleeptimevalue);
						}catch(Exception e){
							sleepTime = 500;
						}
					}else{
						this.usePolling = true;
					}

				}catch(Exception e){
					this.usePolling=true;
				}
			}
			
			if(this.usePolling){
				System.out.println(msg.getString("usepolling_key"));
				tracer.debug("open",msg.getDebugString("addtopolling_key"));
				CardTerminalRegistry.getRegistry().addPollable(this);
			}else{
				
				//launch the thread
				this.pollThread = new ThreadCardTerminal(this,msg,sleepTime);
				this.pollThread.start();
				System.out.println(msg.getString("usethread_key")+msg.getString("sleeptime_key")+sleepTime);
				
			}
        }catch(Exception e){
            try	{
                this.close();
		}catch(Exception ee){
		    throw new CardTerminalException(ee.getMessage());
		}

		throw new CardTerminalException(e.getMessage());
        }

		/* Read the system property that tells whether the standard ISO TPDU structure is used. */

		 try{
			 // Only the exact value "false" turns ISO TPDU mode off; a missing property throws and
			 // lands in ISO mode. This runs after chipCoreLayer is open because setISOTPDUMode
			 // passes the mode on to it.
			 String ISOKeyValue = SystemAccess.getSystemAccess().getProperty("Uses_Standard_ISO_TPDU");
			 if(ISOKeyValue.equals("false")){
				 this.setISOTPDUMode(false);
			 }else{
				 this.setISOTPDUMode(true);
			 }
			 if(!this.isoTpduMode){
				 System.out.println("Don\'t uses TPDU \n");
			 }else{
				 System.out.println("Uses ISO TPDU \n");
			 }
		}catch(Exception e){
				this.setISOTPDUMode(true);
				System.out.println("UsesTPDUISO \n");
		}
	}

	public void close()
		throws CardTerminalException {
		int index = 0;

		tracer.debug("close",
				 new StringBuffer(msg.getDebugString("close_key")).append(this.getName()).toString());

		// Closing is done once; the flag is set first so polling stops using the reader while
		// slots are powered down.
		if(!this.readerClosed) {
		    try {
			this.SetreaderClosed(true);
			// super.slots holds totalSlots entries, so SAM slots are powered down too.
			for (index = 0; index < super.slots.size(); index++)
			    {
				this.powerDownCard(index);
				this.atrs[index] = null;
				this.cardPresentFlags[index] = false;
				this.slotStatus[index] = 0;
			    }
		if(this.usePolling){
			tracer.debug("close",msg.getDebugString("removeterminal_key"));
			CardTerminalRegistry.getRegistry().removePollable(this);
		}else{
			this.pollThread.destroy();
		}
			this.chipCoreLayer.close();
		    }catch(Exception e){
				// Polling is detached and the layer closed even when powering down fails.
				try{
					if(this.usePolling) CardTerminalRegistry.getRegistry().removePollable(this);
					else this.pollThread.destroy();
					this.chipCoreLayer.close();
				}catch(Exception ee){
					throw new CardTerminalException(ee.getMessage());
				}
				throw new CardTerminalException(e.getMessage());
		    }
		}
    }

	public boolean isCardPresent(int slotID)
		throws CardTerminalException {

		try {
		    this.CheckSlotValidity(slotID);

		    	// Bit CARD_PRESENT_FLAG of the status stored by UpdateCardStatus tells that a card is
		    	// present.
		    	return ((this.slotStatus[slotID] & 
		    	
			    CARD_PRESENT_FLAG) == CARD_PRESENT_FLAG);

		}catch (Exception e) {
		    throw new CardTerminalException(e.getMessage());
		}

    }

	public CardID getCardID(int slotID)
		throws CardTerminalException{
		return getCardID(slotID,DEFAULT_TERMINAL_TIMEOUT);
	}

	public CardID getCardID(int slotID, int ms)
		throws CardTerminalException {

    		CardID cardID=null;

   			tracer.debug("getCardID",
                       new StringBuffer(msg.getDebugString("getcardid_key")).append(slotID).toString());
			

				try {


					// Power up only when the card is reported present and no ATR is stored yet; a
					// stored ATR is reused until poll sees the card removed and clears it.
					if (((this.slotStatus[slotID] & 
					      CARD_PRESENT_FLAG) == CARD_PRESENT_FLAG) 
					    && this.atrs[slotID] == null)
					{
					    this.atrs[slotID] = this.powerUpCard(slotID, ms, 0);
					}
			
					if (this.atrs[slotID] == null) {
					    throw (new CardTerminalException(msg.getString("noatrpresent_key")));
					}
			
					cardID = new CardID(super.getSlot(slotID), this.atrs[slotID]);
						
					tracer.debug("getCardID", new StringBuffer(
                        msg.getDebugString("returncardid_key")).append(cardID).toString());

					return cardID;
		
				} catch (Exception e)
				    {
					throw(new CardTerminalException (e.getMessage()));
				    }

	}		
	
	public byte[] powerUpCard(int slotID, int timeout, int useless)
		throws CardTerminalException {
		byte[] atr = null;
		tracer.debug("powerUpCard",new StringBuffer(msg.getDebugString("powerupcard_key")).append(" ").append(slotID).toString());


		try {
	
			this.CheckSlotValidity(slotID);
			
			// Calls into chipCoreLayer are synchronized on this terminal so the polling thread or
			// registry and callers don't interleave commands to the reader.
			synchronized (this) {	
				atr = this.chipCoreLayer.powerUpSlot(slotID, true, timeout);
			}
			
		}catch (Exception e){
			
			throw new CardTerminalException(e.getMessage());
			
		}finally {

			// Runs on failure too, when atr is still null, so a failed power-up leaves no earlier
			// ATR stored and the protocol falls back to 0.
			this.atrs[slotID]=atr;
			
			this.setSlotProtocol(slotID);
		}
			
		return atr;
    }

	public void powerUpCard(int slotID, int timeout)
		      throws CardTerminalException{
		
		try {			
			this.powerUpCard(slotID, timeout, 0);
		}catch (Exception e){
			throw new CardTerminalException(e.getMessage());
		}
		
    }
	
	protected void powerDownCard(int slotID)
		throws CardTerminalException {
		byte[] response;
	
		tracer.debug("PowerDownDown",new StringBuffer(msg.getDebugString("powerdowncard_key")).append(slotID).toString());

		
		try	{

		    this.CheckSlotValidity(slotID);
			
			synchronized (this) {
				response = this.chipCoreLayer.powerDownSlot(slotID, -1);
			}

			if (response == null) {
			    throw new CardTerminalException(msg.getString("noresponsefromsmartcard_key"));
			}
			return;
		}catch (Exception e) {
		    throw new CardTerminalException(e.getMessage());
		}
    }
				
	public void powerDownCard(int slotID, int timeout)
			throws CardTerminalException {

		try	{
			byte[] response;

		    this.CheckSlotValidity(slotID);

			synchronized (this) {
				response = this.chipCoreLayer.powerDownSlot(slotID, timeout);
			}
			if (response == null) {
			    throw new CardTerminalException(msg.getString("noresponsefromsmartcard_key"));
			}
				
			return;

		}catch (Exception e) {
		    throw new CardTerminalException(e.getMessage());
		}
    }

	public void poll()
		throws CardTerminalException {

		// Covers only the contact slots; open polls totalSlots, so SAM slots are checked there
		// too.
		poll(getNumberOfSlot());
		
	}

	protected void poll(int numberOfSlot)
		throws CardTerminalException {
		
		int index = 0;
	
		try	{
		    tracer.debug("poll",msg.getDebugString("Poll_key"));
			
			if(this.readerClosed != true){

		    	for (index = 0; index < numberOfSlot; index ++){
									
					this.UpdateCardStatus(index);

					
					/* Card Inserted. */
					if (this.cardPresentFlags[index] != true) {
					
					    if (this.isCardPresent(index)) {
							
						    	this.cardPresentFlags[index] = true;
						    	tracer.debug("poll",msg.getDebugString("cardInserted_key"));
						    	super.cardInserted(index);

						}
					/* Card removed. */
					}else if (this.isCardPresent(index) != true){

					    // Clearing the ATR on removal makes the next getCardID power up and read
					    // the ATR of the new card.
					    this.atrs[index] = null;
					    this.cardPresentFlags[index] = false;
					    tracer.debug("poll",msg.getDebugString("cardRemoved_key"));
					    super.cardRemoved(index);

				   	}
			    }
			}

		}catch (CardTerminalException e) {
			
		    throw new CardTerminalException(e.getMessage());
		}
	}

	public Properties internalFeatures(Properties features) {
		
		features.put(msg.getString("dateofrelease_key"), RELEASE_DATE);
		features.put(msg.getString("cardterminalversion_key"), CARD_TERMINAL_VERSION);
		features.put(msg.getString("readerversion_key"), firmwareVersion);

		return features;
	}

	public CardID internalReset(int slotID, int ms)
		throws CardTerminalException {
	
            	CardID cardID= null;
		
		tracer.debug("internalReset",msg.getDebugString("resetcard_key"));

		try {	 
			this.CheckSlotValidity(slotID);

			// Without a card nothing is sent and null is returned instead of a CardID.
			if ((this.slotStatus[slotID] & CARD_PRESENT_FLAG) == CARD_PRESENT_FLAG){

			    synchronized (this) {	    
					this.atrs[slotID] = this.chipCoreLayer.powerUpSlot(slotID, false, -1);
				}
				
				this.setSlotProtocol(slotID);

			    cardID = new CardID(super.getSlot(slotID), this.atrs[slotID]);

			    tracer.debug("internalReset", 
					 new StringBuffer(msg.getDebugString("returncardid_key")).append(cardID).toString());

		}else {
			    tracer.debug("internalReset", msg.getDebugString("nocardinserted1_key"));
			}
			return cardID;

		} catch (Exception e) {
		    throw new CardTerminalException(e.getMessage());
		}
    }

	public ResponseAPDU internalSendAPDU(int slotID, CommandAPDU capdu, int ms) 
		throws CardTerminalException {
		
		byte[]         apduCommand;
		ResponseAPDU   response = null;
		int slotProtocolUsed = 0;
		// APDU parsing values of this command.
		int le = 0, lc = 0, apduLength = 0, apduCase = 0;

		try	{

			this.CheckSlotValidity(slotID);
			
			slotProtocolUsed = this.slotProtocols[slotID];					
			
			apduLength =  capdu.getLength();

			apduCommand =  new byte[apduLength];

			// Only the first getLength() bytes of the buffer belong to the command.
			System.arraycopy(capdu.getBuffer(),0,apduCommand,0,apduLength);

			// Index 4 exists only past the four header bytes (CLA, INS, P1, P2); here its value is
			// read as Le and reinterpreted below once the length tells the case.
			if(apduLength >4){
				le = apduCommand[4];
				// The byte at index 4 arrives sign-extended, so 0x80..0xFF read as -128..-1 and
				// masking with ~0x7F leaves exactly -128; convertByte maps them back to 128..255,
				// e.g. 0x9A (-102) becomes 154. A zero byte stands for 256 in a short APDU.
				if((le&~0x7F)==-128){
					le = this.convertByte(le);
				}else if(le==0) 
					le = 256;
			}

			// ISO Case 1: NO LE nor Lc -- CLA, INS, P1 and P2 Only
			if(apduLength == 4){
				le = 0;
				lc = 0;
				apduCase =1;
				tracer.debug("internalSendAPDU",new StringBuffer(msg.getDebugString("slotid_key")).append(slotID).
				append(msg.getDebugString("protocolused_key")).append(slotProtocolUsed).
				append(msg.getDebugString("caseshort_key")).append(apduCase).
					append(msg.getDebugString("lc_key")).append(lc).
					append(msg.getDebugString("bytes_key")).append(msg.getDebugString("le_key")).
					append(le).toString()
				);
			//ISO case 2: No Lc bute one LE	-- 5 Bytes (CLA, INS, P1, P2 + LE) 
			}else if(apduLength == 5){
				lc = 0;
				apduCase = 2;
				tracer.debug("internalSendAPDU",new StringBuffer(msg.getDebugString("slotid_key")).append(slotID).
				append(msg.getDebugString("protocolused_key")).append(slotProtocolUsed).
				append(msg.getDebugString("caseshort_key")).append(apduCase).
					append(msg.getDebugString("lc_key")).append(lc).
					append(msg.getDebugString("bytes_key")).append(msg.getDebugString("le_key")).
					append(le).toString()
				);
			//ISO case 3: Lc, data field, and no LE
			}else if((le+5) == apduLength){
				// Here the byte at index 4 was Lc, not Le: header, Lc and Lc data bytes, e.g.
				// length 8 with byte 3 gives lc 3. It was already converted above, so a byte of 0
				// gives 256 and lc up to 255 stays positive.
				lc = le;
				le = 1;
				apduCase = 3;
				tracer.debug("internalSendAPDU",new StringBuffer(msg.getDebugString("slotid_key")).append(slotID).
				append(msg.getDebugString("protocolused_key")).append(slotProtocolUsed).
				append(msg.getDebugString("caseshort_key")).append(apduCase).
				append(msg.getDebugString("lc_key")).append(lc).toString()
				);
			//ISO Case 4: Lc, data field, and LE
			}else if(((le+5)+1) == apduLength){
				// One byte past the data is Le, e.g. 0xFF gives 255; 00 stands for 256.
				lc = le;
				le = this.convertByte(apduCommand[apduLength-1]);
				if(le==0) le = 256;
				apduCase = 4;
				tracer.debug("internalSendAPDU",new StringBuffer(msg.getDebugString("slotid_key")).append(slotID).
				append(msg.getDebugString("protocolused_key")).append(slotProtocolUsed).
				append(msg.getDebugString("caseshort_key")).append(apduCase).
					append(msg.getDebugString("lc_key")).append(lc).
					append(msg.getDebugString("bytes_key")).append(msg.getDebugString("le_key")).
					append(le).toString());
			//Else we consider and hope that we don't get extended APDU
			}else if(apduCommand[4] ==0 && apduCommand[5] == 0 && (apduLength ==7 || apduLength ==6)){
				lc = apduCommand[4];
				le = this.convertByte(apduCommand[apduLength-1]);
				apduCase = 1;
				tracer.debug("internalSendAPDU",new StringBuffer(msg.getDebugString("slotid_key")).append(slotID).
				append(msg.getDebugString("protocolused_key")).append(slotProtocolUsed).
				append(msg.getDebugString("notisocase_key")).append(apduCase)
				.append(msg.getDebugString("lc_key")).append(lc).append(msg.getDebugString("bytes_key"))
				.append(msg.getDebugString("le_key")).append(le).toString());
			//We don't support extended APDU Case 2 yet
			}else if(apduLength == 7){
				throw new CardTerminalException(msg.getString("case2extended_key"));
			}else if(apduCommand[4] ==0){
			//Extended APDU Case 3
				int lc_value = (apduCommand[5]&0xFF)<<8 | (apduCommand[6]&0xFF);
				if((lc_value + 5 + 2) == apduLength)
					throw new CardTerminalException(msg.getString("case3extended_key"));
			}else if(apduCommand[4] !=0){
			//Unrecognised APDU
				throw new CardTerminalException(msg.getString("didnotrec_apdu_key"));
			}else{ 
			//Extended APDU Case 4
				int lc_value = apduCommand[5]<<8 | apduCommand[6];
				if((lc_value + 5 + 4) == apduLength)
					throw new CardTerminalException(msg.getString("case4extended_key"));
			}

			/* Proceed with the APDU Transmission.
			 * The ISO TPDU Mode has been already set by
			 * default in the open() method.
			 */
			
			synchronized (this) {	    
				response = this.chipCoreLayer.TransmitAPDU(slotProtocolUsed, slotID, capdu, lc,le, apduCase,ms);
			}
		
		}catch (Exception e) {
		    
			throw new CardTerminalException(e.getMessage());
		}
		
		tracer.debug("internalSendAPDU", msg.getDebugString("endofinternalsendapdu_key"));
		
		return response;
    }

	public byte[] sendTerminalCommand(byte[] cmd)
		throws CardTerminalException {
	
       	byte[] buf = null;

		try {
			synchronized (this) {
				buf = this.chipCoreLayer.sendTerminalCommand(cmd);
			}
		}catch (Exception e){
			throw new CardTerminalException(e.getMessage());
		}
		return buf;
	}
											
  
    /**
     * Records the transmission protocol of a slot from its stored ATR: the low nibble of TD1 when
     * present, otherwise 0. It reads TD1 only when poll has flagged the card present and an ATR is
     * stored.
     */
    private void setSlotProtocol(int slotID)
            throws CardTerminalException {

		boolean protocolSet=false;

	    this.CheckSlotValidity(slotID);

	    this.slotProtocols[slotID] = -1;

        if ((this.cardPresentFlags[slotID] != false) && (this.atrs[slotID] != null)) {

            // Index 0 of the ATR is TS, index 1 is T0; bit 0x80 of T0 announces TD1.
            int l = 1;

            /* When T0 announces TD1, skip the interface bytes before it;
             * the low nibble of TD1 is the protocol.
             */
            if ((this.atrs[slotID][l] & 0x80) != 0)
            {
                int offset = 0;
                int k = 0x10;

                // Count the bits 0x10, 0x20, 0x40, 0x80 of T0 (TA1, TB1, TC1, TD1). TD1 itself is
                // counted, so l lands on it: T0 0x95 sets 0x10 and 0x80, offset 2, TD1 at index 3;
                // T0 0xF5 gives offset 4, TD1 at index 5.
                for (int i = 0; i < 4; i++)
                {
                    if ((this.atrs[slotID][l] & k) != 0)
                    {
                        offset++;
                    }

                    k <<= 1;
				}

                l += offset;	

				protocolSet=true;
				this.slotProtocols[slotID] = this.atrs[slotID][l] & 0x00000F;
            }
        }
        
        if(!protocolSet){
            this.slotProtocols[slotID] = 0;
        }


    }

    protected byte UpdateCardStatus(int slotID)
		throws CardTerminalException {

	byte[] response = null;
	
	if(this.readerClosed != true)
	    {
		try
		    {
			synchronized (this) {
				// CheckSlotValidity both rejects slot IDs past the last slot and tells the layer
				// whether the slot is a contact slot (true) or a SAM slot (false).
				response =this.chipCoreLayer.getSlotStatus(slotID, this.CheckSlotValidity(slotID));			
			}

			if (response == null) {
			    throw new CardTerminalException(msg.getString("noresponsefromreader_key"));
			}
		    }catch (FunctionLayerException e)
			{
			    throw new CardTerminalException(e.getMessage());
			}
		
		// The status is stored only when the first response byte is 0; otherwise the previous
		// status stays and that byte is returned.
		if (response[0] == 0) {
			// Only the card-present bit is kept, so slotStatus is either 0 or CARD_PRESENT_FLAG.
			this.slotStatus[slotID] = response[1] & CARD_PRESENT_FLAG;
		}
	    }
	return(response == null ? 0 : response[0]);
    }

    protected void SetreaderClosed(boolean value) {
		
		this.readerClosed = value;
	}

    protected boolean CheckSlotValidity(int slotID) throws CardTerminalException {
        if (slotID >= this.totalSlots) {
			throw new CardTerminalException(msg.getString("slotidnotfound_key") + slotID);
        }
		
        // Contact slots come first, SAM slots after: with 2 contact slots and 1 SAM, IDs 0 and 1
        // return true, 2 returns false, 3 throws.
        if (slotID <= contactSlotCount - 1) {
            return true;
        }
		else {
			return false;
		}
    }

    /**
     * Turns a sign-extended byte into 0..255, e.g. -1 gives 127 + 128 = 255 and 0x05 stays 5.
     */
    protected int convertByte(int byteToConvert) {

        int e = 0;

		e = byteToConvert & 0x7F;

		if((byteToConvert & 0x80) == 0x80) {
			e = e + 128;
		}

		return e;
	}

	public int getNumberOfSlot(){
		return this.contactSlotCount;
	}
	

	public boolean isISOTPDU() throws CardTerminalException{
		return isoTpduMode;
	}

	public void setISOTPDUMode(boolean Uses_ISO_norm) throws CardTerminalException {
		this.isoTpduMode = Uses_ISO_norm;
		this.chipCoreLayer.setTPDUMode(this.isoTpduMode);
	}

	
}
