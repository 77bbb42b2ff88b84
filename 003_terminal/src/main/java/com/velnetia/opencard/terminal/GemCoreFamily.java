package com.velnetia.opencard.terminal;

import opencard.core.terminal.CardTerminalIOControl;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.core.util.Tracer;

/**
 Represents functions of the GemCore family.
 */
class GemCoreFamily extends FunctionLayer {

    /**
     * Static, so each constructor replaces the tracer shared by all GemCoreFamily objects.
     */
    private static Tracer tracer = null;
    private GemCoreMessageStatus messageStatus = null; 
    private boolean notOros = false;

	// GemPC stripe or GemPC keyboard commands
    
    private final static byte[] keyboardReset           =   {(byte)0x33, (byte)0x80};   // reset buffers and highlights

    //  OROS specific commands 

    private final static byte[] slotStatusCmdOros0      =   {(byte)0x24,(byte)0x03};
    private final static byte[] slotStatusCmdOrosAux    =   {(byte)0x1A};   // read status one shot
    private final static byte[] statusOk                =   {(byte)0x00, (byte)0x04};
    private final static byte[] statusFail              =   {(byte)0x00, (byte)0x00};

    //  4 Security module non-OROS specific commands 

    private final static byte[] slotStatusCmdNonOros0     =   {(byte)0x17};       // get status for refresh slots
    private final static byte[] slotStatusCmdNonOrosType  =   {(byte)0x1F};       // info on Gem-Safe stripe reader
    
    private final static byte[] firmwareVersionCmd   =  {(byte)0x22,(byte)0x05,(byte)0x3F,(byte)0xF0,(byte)0x10};
    private final static byte[] firmwareVersionCmd2  =  {(byte)0x22,(byte)0x05,(byte)0x3F,(byte)0xE0,(byte)0x10};
    
    /**
     * Set per exchange by TransmitAPDU and changed by the send helpers during chaining. Each
     * reader has its own.
     */
    int le                        = 0;      // Aide pour le chainage
    int lc                        = 0;      // Aide pour le chainage
    private int commandLength     = 0;
    private int caseApdu          = 0;
    private int slotProtocol      = 0;

    private final static byte[] clearDisplayCmd          =  {(byte)0x2A};    
    private final static byte[] disableTlpCmd            =  {(byte)0x01,(byte)0x00,(byte)0x00};

    // Usefull GemCore commands 
 	
    private final static byte[] selectIsoCmd          =  {(byte)0x17,(byte)0x02};

    private final static byte[] powerUpCmd0           =  {(byte)0x12};
    private final static byte[] powerUpCmdAux         =  {(byte)0x1A};
    private final static byte[] powerDownCmd0         =  {(byte)0x11};
    private final static byte[] powerDownCmdAux       =  {(byte)0x19};
    private final static byte   isoOutCmd0            =  (byte)0x13;
    private final static byte   isoOutCmdAux          =  (byte)0x1B;
    private final static byte   isoInCmd0             =  (byte)0x14;
    private final static byte   isoInCmdAux           =  (byte)0x1C;
    private final static byte   apduCmd0              =  (byte)0x15;
    private final static byte   apduCmdAux            =  (byte)0x1D;
		
	int maxlengthIsoIn;
	int maxlengthIsoOut;

	// Maximum length for the buffer 
	int maxlengthIsoIn_T0;
	int maxlengthIsoOut_T0;
	int maxlengthIsoIn_T1;
	int maxlengthIsoOut_T1;

    /**
     * Starts at 9, so the first use of any auxiliary slot other than 9 sends a select. Only
     * selectAuxiliaryIcc changes this field; slot 0 commands leave it as it is.
     */
    private int currentSlot = 9;    // last selected auxiliary slot
	
    GemCoreFamily(CommunicationLayer communication, ProtocolLayer protocol, ResourceHandler msgHandler) throws FunctionLayerException {

		super(communication, protocol, msgHandler);

		messageStatus = new GemCoreMessageStatus();
		tracer = new Tracer(GemCoreFamily.class);
	} 
	
    /** 
     * Open a the card reader. 
     * If the opening fails, an exception happen. 
     */
	public void open(String firmware)
	    throws GemcoreFamilyException {

        try {
        		// Open the communication layer
            if (!physical_layer.open(receivebuffer, 5)) {
                throw new GemcoreFamilyException(msg.getString("cantopencommport_key"));
            }
            boolean bSuccess = false;
            // Open the transport layer
            try {
                transport_layer.open();
                bSuccess = true;
            } catch (Exception transportExcep) {
                bSuccess = false;
            }
            if (!bSuccess) {
                // Error connecting to reader
                throw new GemcoreFamilyException(msg.getString("noreaderfound_key"));
            }
            
            // Disable TLP mode 

            tracer.debug("open", msg.getDebugString("disabletlp_key"));
			// Order matters. TLP mode is disabled before any other reader command, and the version
			// is read before the prefix check, notOros and the buffer limits that depend on it.
			// The ISO card is selected last, after the 5000 ms block waiting time is set.
			disableTLPMode();

            // Get firmware version and set the properties of the GemPC

            tracer.debug("open", msg.getDebugString("getfirmware_key"));
            firmwareVersion = getFirmwareVersion();
            tracer.debug("open", msg.getDebugString("readerfirmware_key") + firmwareVersion);

            // The reader's version must start with the firmware argument, or open fails.
            if (!firmwareVersion.regionMatches(0,firmware,0,firmware.length())) {
    			throw new GemcoreFamilyException(msg.getString("invalidreader_key"));
            }

			// Versions starting with "OROS" set notOros to false; every other version sets it to
			// true. getSlotStatus picks its commands from this flag.
			if (firmwareVersion.regionMatches(0,"OROS",0,4))   {
				notOros = false;
			} else {
				notOros = true;
			}
			
			if (notOros == false) { 
				tracer.debug("open", msg.getDebugString("orosbased_key") + notOros);
            }
            		// Cas des GemPC Stripe et GemPC Keyboard
			if (firmwareVersion.regionMatches(0,"GemCore-R1.00-0M",0,16))   {
				maxlengthIsoIn_T0 = 255;
				maxlengthIsoOut_T0 = 256;
				maxlengthIsoIn_T1 = 248;
				maxlengthIsoOut_T1 = 252;
			} else {
				maxlengthIsoIn_T0 = (notOros ? 255 : 248);
				maxlengthIsoOut_T0 = (notOros ? 256 : 252);
				maxlengthIsoIn_T1 = (notOros ? 255 : 248) ;
				maxlengthIsoOut_T1 = (notOros ? 256 : 252);
			}
            
            transport_layer.setBlockWaitingTime(VelnetiaBlockProtocol.DEFAULT_TERMINAL_TIMEOUT);
            
            tracer.debug("open", msg.getDebugString("selectiso_key"));
            selectISOCard();          	
        } catch (Exception comMException) {
            // On any failure both layers are closed before rethrowing. If close itself
            // fails, its exception replaces this one.
            close();
            throw new GemcoreFamilyException(comMException.getMessage());
        }
    }

    /** 
     * Close the smart card reader.
     * If the closing fails, an exception happen. 
     */
    public void close()
        throws GemcoreFamilyException {

        try {
            transport_layer.close();
            physical_layer.close();
        } catch (CommunicationLayerExcep comMException) {
            throw new GemcoreFamilyException(comMException.getMessage());
        }
    }
	

    /**
     * Power Up the Smart Card.
     * @param slotID Smart card slot in which the power on is realized.
     * @param slotDown Indicate if the smart card must be powered down.
     * @return The ATR of the smart card.
     * @exception GemcoreFamilyException Thrown if an error occured with the card reader during the power on.
     */ 

    protected byte[] powerUpSlot(int slotID, boolean slotDown)
        throws GemcoreFamilyException {

        byte[] receivedData = null;
        byte[] tmpAtr = null;
        int lengthAtr = 0;
        int status = 0;
 		//#######################
 		// Power Down Card
 		//#######################
	
            try {
                if (slotDown) {
                		tracer.debug("powerUpSlot", msg.getDebugString("powerdown_key"));
                    powerDownSlot(slotID);
                }
                tracer.debug("powerUpSlot", msg.getDebugString("powerup_key"));
                // Slot 0 has its own command. Any other slot is selected first and then uses the
                // auxiliary command.
                switch (slotID) {
                case 0:
                    receivedData = transmitCommand(powerUpCmd0);
                    break;
                default:
                    selectAuxiliaryIcc(slotID);
                    receivedData = transmitCommand(powerUpCmdAux);
                    break;
				}         
                tracer.debug("powerUpSlot", msg.getDebugString("datalength_key") + receivedData.length); 

				if (receivedData == null) { 
                    throw new GemcoreFamilyException(msg.getString("noresponsefromreader_key"));
                }
                
                // Status 0x00 means the rest of the reply is the ATR, so a 12-byte reply yields an
                // 11-byte ATR.
                status = convertByte(receivedData[0]);
                switch (status) {
                case 0x00 :
                    tracer.debug("powerUpSlot", HexString.hexify(receivedData));
                    lengthAtr = receivedData.length - 1;
                    tmpAtr = new byte[lengthAtr];
                    System.arraycopy(receivedData,1,tmpAtr,0,lengthAtr);
                    break;
                // 0xA2 and 0xFB return a null ATR instead of throwing, so callers must accept
                // null.
                case 0xa2 : // If there is no card in the slot than this status bytes makes sense
                    // Those status bytes only make sense if we didn't power down first
                case 0xfb :
                    // Otherwise it is only normal that power up doesn't work, the card
                    // is already powered
                    tmpAtr = null;
                    break;  
                default :
                    //########################
                    // Reader returned a problem
                    //########################
                    throw new GemcoreFamilyException(GetGemCoreErrorMessage(receivedData));
                }
				return tmpAtr;
            } catch (GemcoreFamilyException t1e) {
                tracer.debug("powerUpSlot", msg.getDebugString("exception_key"));
                throw new GemcoreFamilyException(t1e.getMessage());
            } 
    }    
    
    /**
     * Power Up a Smart Card with a specified waiting time.
     * If the parameter value of the milisecond is -1 than the default value is 5 s.
     * 
     * @param slotID Smart card slot in which the power on is realized.
     * @param slotDown Indicate if the smart card must be powerd down.
     * @param ms The maximum delay of waiting.
     * @return The ATR of the smart card.
     * @exception GemcoreFamilyException Thrown if an error occured with the card reader during the power on.
     */    
    public byte[] powerUpSlot(int slotID, boolean slotDown, int ms)
        throws GemcoreFamilyException {

        byte[] tmpAtr = null;

        try {
            if (ms == -1) {
                transport_layer.setBlockWaitingTime(VelnetiaBlockProtocol.DEFAULT_TERMINAL_TIMEOUT);
            } else {
                transport_layer.setBlockWaitingTime(ms);            
            }
            // ms -1 means 5000 ms. The finally sets 5000 again, so later commands run with the
            // default even after a failure.
            tmpAtr = powerUpSlot(slotID, slotDown);
        } catch (Exception t1e) {
            throw new GemcoreFamilyException(t1e.getMessage());
        } finally {
            transport_layer.setBlockWaitingTime(VelnetiaBlockProtocol.DEFAULT_TERMINAL_TIMEOUT);    
        }
        return tmpAtr; 
    }

    /**
     * Power Down the Smart Card.
     * @param slotID The ID slot of the smart card reader.
     * @return The status of the command.
     * @exception GemcoreFamilyException Thrown if an error occured with the card reader during the power down.
     */
    protected byte[] powerDownSlot(int slotID)
        throws GemcoreFamilyException {

        byte[] status = null;        
            try {
                switch (slotID) {
                case 0:
                    status = transmitCommand(powerDownCmd0);
                    break;
                default:
                    selectAuxiliaryIcc(slotID);
                    status = transmitCommand(powerDownCmdAux);
                    break;
                }          
            } catch (Exception gemCoreFamilyException) {
                throw new GemcoreFamilyException(gemCoreFamilyException.getMessage());
            }
        return status;
    }       
    
    /**
     * Power Down a Smart Card with a specified waiting time.
     *  If the parameter value of the milisecond is -1 than the default value is 5 s.
     * 
     * @param slotID Smart card slot in which the power on is realized.
     * @param ms The maximum delay of waiting.
     * @return The status of the command.
     * @exception GemcoreFamilyException Thrown if an error happened with the reader.
     */    
    public byte[] powerDownSlot(int slotID, int ms)
        throws GemcoreFamilyException {

        byte[] status = null;
        
        
        try {
            if (ms == -1) {
                transport_layer.setBlockWaitingTime(VelnetiaBlockProtocol.DEFAULT_TERMINAL_TIMEOUT);
            } else {
                transport_layer.setBlockWaitingTime(ms);
            }
            status = powerDownSlot(slotID);
        } catch (GemcoreFamilyException gemCoreFamilyException) {
            throw new GemcoreFamilyException(gemCoreFamilyException.getMessage());
        } finally {
            transport_layer.setBlockWaitingTime(VelnetiaBlockProtocol.DEFAULT_TERMINAL_TIMEOUT);    
        }
        return status;    
    }

 	/** 
     * Send APDU command to the smart card in a specific transmission protocol.
     * @param slotProtocolUsed The transmission protocol of the slot (0 for T=0, 1 for T=1).
     * @param slotID The slot in which the communication with the smart card is done.
     * @param capdu The APDU to send to the smart card.
     * @param ms The maximum delay of waiting.
     * @return The response of the smart card.
     * @exception GemcoreFamilyException Thrown if an error occured with the reader or the smart card.
     */
    public ResponseAPDU TransmitAPDU(int slotProtocolUsed, int slotID, CommandAPDU capdu, int lcValue, int leValue, int caseAPDURequested, int ms)
        throws GemcoreFamilyException {

        byte[] receiveBuf = null;
        ResponseAPDU rAPDU = null;
        byte isoInCmd = 0;
        byte isoOutCmd = 0;
        byte apduCmd = 0;
      	//#######################
      	// Complete ISO_IN message with the header bytes
      	//####################### 	

        caseApdu = caseAPDURequested;
        lc = lcValue;
        le = leValue;
        slotProtocol = slotProtocolUsed;
        
                
        if (ms == -1) {
            transport_layer.setBlockWaitingTime(VelnetiaBlockProtocol.DEFAULT_TERMINAL_TIMEOUT);
        } else {
            transport_layer.setBlockWaitingTime(ms);            
        }

        try {
            switch (slotID) {
            case 0:
                isoInCmd = isoInCmd0;
                isoOutCmd = isoOutCmd0;
                apduCmd = apduCmd0;
                break;
            default:
                selectAuxiliaryIcc(slotID);
                isoInCmd = isoInCmdAux;
                isoOutCmd = isoOutCmdAux;
                apduCmd = apduCmdAux;
            }

            commandLength = capdu.getLength();
            // Byte 0 is reserved for the reader command byte, which the send helpers fill in. The
            // APDU starts at index 1, so CLA, INS, P1, P2 and P3 sit at 1..5 and the last APDU
            // byte sits at commandLength.
            bufferCommand[0]= (byte) 0x00;
            System.arraycopy(capdu.getBuffer(), 0, bufferCommand, 1, commandLength);

            // This check and the next one only trace, against the limits left by the previous
            // send. The rejecting checks are in Send_Request and SendAPDUCommand, which set
            // maxlengthIsoOut and maxlengthIsoIn for the current protocol.
            if (le > maxlengthIsoOut) {
                tracer.debug("TransmitAPDU", 
                    msg.getDebugString("bufferreceiveistolong_key") +
                    maxlengthIsoOut + 
                    msg.getDebugString("requestedis_key") + 
                    le);
            }
            if (lc > maxlengthIsoIn) {
                tracer.debug("TransmitAPDU", 
                    msg.getDebugString("buffersentistolong_key") +
                    maxlengthIsoIn + 
                    msg.getDebugString("requestedis_key") + 
                    lc);
            }
            
            switch (slotProtocol) {
            case 0 :
            	// ##############
            	// T=0
            	// ##############
                switch (caseApdu) {
                case 3 : //Case 3

                    receiveBuf = SendAPDUCommand(bufferCommand, isoInCmd, commandLength + 1);
                    break;
                case 1 : //Case 1

                    // Case 1 has no P3 byte, so a zero P3 is placed at index 5 and one extra byte
                    // is sent. A 4-byte APDU goes out as 6 bytes.
                    bufferCommand[5] = (byte) 0x00; 
                    // send Lc only to the GemCore

                    receiveBuf = Send_Request(bufferCommand, isoInCmd, commandLength + 2);
                    break;
                case 2 : //Case 2

                    // Case 2 goes through ISO OUT. commandLength + 1 covers the command byte and
                    // the 5-byte header.
                    receiveBuf = Send_Request(bufferCommand, isoOutCmd, commandLength + 1);

    				// Check to see whether we need to send a second request
    		            
                    receiveBuf = CheckBufferObtained(receiveBuf, bufferCommand, commandLength + 1, isoOutCmd);
                    break;

                case 4 : //Case 4

                    // Case 4 on T=0 first sends the command without its trailing Le byte. Sending
                    // commandLength bytes from index 0 stops one byte short of the APDU end.
                    receiveBuf = SendAPDUCommand(bufferCommand, isoInCmd, commandLength);
                    // Send Lc

                    if ((receiveBuf[receiveBuf.length-2] == (byte) 0x61) || (receiveBuf[receiveBuf.length-2] == (byte) 0x9F)) {
			        // Case 3 has been executed successfully	

			            // Calculate Lc or Le

    		            bufferCommand[2] = (byte) 0xC0;
	        	        bufferCommand[3] = (byte) 0x00;
		                bufferCommand[4] = (byte) 0x00;
        	            le = convertByte(bufferCommand[commandLength]);
    	                if (le == 0) {
	                    	le = 256;
        	            }
			            int originalLength = le;
    			        int le_te = convertByte(receiveBuf[receiveBuf.length-1]);
                       
            	        if (le_te == 0) {
    	                	le_te = 256;
                       }
			            if (originalLength < le_te) {
            			    bufferCommand[5] = bufferCommand[commandLength];
                        } else {
			                bufferCommand[5] = receiveBuf[receiveBuf.length-1];
        	            }
    	                le = convertByte(bufferCommand[5]);
	                    if (le == 0) {
                    	    le = 256;
                	    }
                        receiveBuf = Send_Request(bufferCommand, isoOutCmd, 6);
                    }
                    else if (TPDUIsISO && ((receiveBuf[receiveBuf.length-2] == (byte) 0x90) && (receiveBuf[receiveBuf.length-1] == (byte) 0x00))) {
			        // Case 3 has been executed successfully	

                    	bufferCommand[2] = (byte) 0xC0;
                        bufferCommand[3] = (byte) 0x00;
                        bufferCommand[4] = (byte) 0x00;
                         
                        bufferCommand[5] = bufferCommand[commandLength];
                       
                        le = convertByte(bufferCommand[5]);
                        if (le == 0) {
                            le = 256;
                        }
                        receiveBuf = Send_Request(bufferCommand, isoOutCmd, 6);

    				// Check to see whether we need to send a second request

                        receiveBuf = CheckBufferObtained(receiveBuf, bufferCommand, 6, isoOutCmd);
                    }
                    break;
                } // Switch case APDU
                break;

            case 1 : // T=1

                // On T=1 the whole APDU (header, data and Le) goes in one APDU frame.
                // SendAPDUCommand splits it when lc is too long.
                receiveBuf = SendAPDUCommand(bufferCommand, apduCmd, commandLength + 1);
                break;
		
                case 2 :

                break;
	    }

            if (receiveBuf == null) {
                throw new GemcoreFamilyException(msg.getString("noresponsefromreader_key"));
            }
            // A null reply is reported as no response from the reader, an empty one as no response
            // from the card.
            if (receiveBuf.length > 0) {
					rAPDU = new ResponseAPDU(receiveBuf);
			} else {
                throw new GemcoreFamilyException(msg.getString("noresponsefromsmartcard_key"));
			}
		} catch (Exception t1e){
 				tracer.debug("TransmitAPDU", msg.getDebugString("t1exception_key"));
 				throw new GemcoreFamilyException(t1e.getMessage());
        } finally {
            // The finally always restores the 5000 ms default, so a per-call ms does not carry
            // over into later commands, even after a failure.
            transport_layer.setBlockWaitingTime(VelnetiaBlockProtocol.DEFAULT_TERMINAL_TIMEOUT);   
        }
        return rAPDU;
    }
    
 

    /**
     * Puts ISOCommand in byte 0, sends len bytes of sendCmd and returns the card data without the
     * reader status byte. It reads the fields slotProtocol and le, so TransmitAPDU must have set
     * them for the current exchange.
     */
    protected byte[] Send_Request(byte[] sendCmd, byte ISOCommand, int len)
        throws GemcoreFamilyException
      {
			byte[] tmpReceiveBuf = null;   
      	byte[] tmpReceiveBuf2 = null;
      byte res = (byte) 0x00;
      boolean commandCompleted = false;

      //#######################
		  // First buffer
		  //#######################

      try {

		  // Set maxlengthIsoOut depending on T=0 or T=1 protocol.
				
				if (slotProtocol == 0) {
		      maxlengthIsoOut = maxlengthIsoOut_T0;
				} else {
					maxlengthIsoOut = maxlengthIsoOut_T1;
				}
				tracer.debug("TransmitAPDU", msg.getDebugString("sendfirstbuffer_key") +  " :A");
	  		sendCmd[0]= ISOCommand;
				tmpReceiveBuf2 = transmitCommand(sendCmd, 0, len);				         
				res = tmpReceiveBuf2[0];
				// 0xE7, 0xE5 and 0x1B are not errors here, and the card data is still returned.
				// Any other status becomes an exception with the translated status text.
				if ((res != (byte) 0x00) && (res != (byte) 0xE7) && (res != (byte) 0xE5) && (res != (byte) 0x1B)) {
			    throw new GemcoreFamilyException(GetGemCoreErrorMessage(tmpReceiveBuf2));
				} else {
						int result1 = convertByte(tmpReceiveBuf2[tmpReceiveBuf2.length-2]);
						int result2 = convertByte(tmpReceiveBuf2[tmpReceiveBuf2.length-1]);
						if ((result1 == 0x90) && (result2 == 0x00)) {
						commandCompleted = true;
						}    
					tracer.debug("TransmitAPDU", "Command completed : " + commandCompleted); 
					// A second frame is requested only when le exceeds 252, the first status is
					// 0x1B or 0x00, and the reply did not end in 90 00. If le is above
					// maxlengthIsoOut for the protocol, it is rejected here; TransmitAPDU only
					// traces it.
					if ((le > 252) && ((tmpReceiveBuf2[0] == 0x1B)||(tmpReceiveBuf2[0] == 0x00)) && (commandCompleted == false)) {
						// There's some data to send back on the second request
						if (le > maxlengthIsoOut) {
			            throw new GemcoreFamilyException(
    	            	msg.getDebugString("bufferreceiveistolong_key") +
						        maxlengthIsoOut +
                                		    	msg.getDebugString("requestedis_key") +
						        le);
						}

    	        //#######################
        	    // Second buffer
				//#######################

						sendCmd[1]= (byte) 0xFF;
						sendCmd[2]= (byte) 0xFF;
						sendCmd[3]= (byte) 0xFF;
						sendCmd[4]= (byte) 0xFF;
					switch(slotProtocol) {
					case 0  :
						sendCmd[5]= (byte) 0xFF;
						break;
					case 1  :
							sendCmd[5]= (byte) (le + 2 - 254);
						break;				  
					}
				  
						tracer.debug("TransmitAPDU", msg.getDebugString("sendsecondbuffer_key") +  " :A");

						byte[] tmpReceiveBuf3 = null;
						// Only the six-byte request goes out for the second frame. Its status may
						// be 0x00, 0xE7 or 0xE5; 0x1B is not accepted here.
						tmpReceiveBuf3 = transmitCommand(sendCmd, 0, 6);                         
						
				
						res = tmpReceiveBuf3[0];
						if ((res != (byte) 0x00) && (res != (byte) 0xE7) && (res != (byte) 0xE5)) {
		    		    throw new GemcoreFamilyException(GetGemCoreErrorMessage(tmpReceiveBuf3));
						}

			        // Build the array of bytes received
						tmpReceiveBuf = new byte[tmpReceiveBuf2.length + tmpReceiveBuf3.length - 2];
						System.arraycopy(tmpReceiveBuf2, 1, tmpReceiveBuf, 0, tmpReceiveBuf2.length-1);
						System.arraycopy(tmpReceiveBuf3, 1, tmpReceiveBuf, tmpReceiveBuf2.length-1, tmpReceiveBuf3.length-1);

					} else {

						// Card returned directly an answer so we do not need to send
						// a second buffer through SUBPUART_XMIT

						tmpReceiveBuf = new byte[(convertByte(tmpReceiveBuf2.length - 1))];
						System.arraycopy(tmpReceiveBuf2, 1, tmpReceiveBuf, 0, (convertByte(tmpReceiveBuf.length)));              
					}
				}
    }
    	catch (Exception t1e){
 			throw new GemcoreFamilyException(t1e.getMessage());
    }
		return tmpReceiveBuf;
   }

protected byte[] SendBuffers(byte[] bufferCommand, int lengthOfFirstBuffer, int offset, int lengthOfSecondBuffer)
        throws GemcoreFamilyException {

		byte[] tmpReceiveBuf2;
		byte[] tmpReceiveBuf3;
		byte[] tmpReceiveBuf = null;
		byte res = (byte) 0x00;
		int result1;
		int result2;
		boolean commandCompleted = false;
		try {
            tracer.debug("TransmitAPDU", msg.getDebugString("sendfirstbuffer_key") +  " :B");
             // The frame at offset is sent first. The head at index 0 follows only when the first
             // reply does not end in 90 00. A reply holding only the status byte counts as not
             // completed. Here 0x1B is accepted beside 0x00 and 0xE7; the second reply also
             // accepts 0xE5.
             tmpReceiveBuf2 = transmitCommand(bufferCommand, offset, lengthOfSecondBuffer);
             res = tmpReceiveBuf2[0];
             if ((res != (byte) 0x00) && (res != (byte) 0xE7) && (res != (byte) 0x1B)) {
                	throw new GemcoreFamilyException(GetGemCoreErrorMessage(tmpReceiveBuf2));
             }
				if (tmpReceiveBuf2.length != 1) {
            	    result1 = convertByte(tmpReceiveBuf2[tmpReceiveBuf2.length-2]);
                	result2 = convertByte(tmpReceiveBuf2[tmpReceiveBuf2.length-1]);
                	if ((result1 == 0x90) && (result2 == 0x00)) {
                     	commandCompleted = true;
                	}
            	}
            tracer.debug("TransmitAPDU", "Command completed : " + commandCompleted); 
            if (commandCompleted == false) {
                tracer.debug("TransmitAPDU", msg.getDebugString("sendsecondbuffer_key") +  " :B");
                   tmpReceiveBuf3 = transmitCommand(bufferCommand, 0, lengthOfFirstBuffer);                     
                   res = tmpReceiveBuf3[0];
                   if ((res != (byte) 0x00) && (res != (byte) 0xE5) && (res != (byte) 0xE7) && (res != (byte) 0x1B)) {
                	throw new GemcoreFamilyException(GetGemCoreErrorMessage(tmpReceiveBuf3));
                   }
            		// Build the array of bytes received contain only the data sent by the
					// smartcard.
					tmpReceiveBuf = new byte[tmpReceiveBuf2.length + tmpReceiveBuf3.length - 2];
                    System.arraycopy(tmpReceiveBuf2, 1, tmpReceiveBuf, 0, tmpReceiveBuf2.length-1);
                    System.arraycopy(tmpReceiveBuf3, 1, tmpReceiveBuf, tmpReceiveBuf2.length-1, tmpReceiveBuf3.length-1);
			} else {
				// Card returned directly an answer so we do not need to send
                // a second buffer through SUBPUART_XMIT

                tmpReceiveBuf = new byte[(tmpReceiveBuf2.length - 1)];
                System.arraycopy(tmpReceiveBuf2, 1, tmpReceiveBuf, 0, tmpReceiveBuf2.length-1);  
			}
		} catch (Exception t1e) {
			throw new GemcoreFamilyException(t1e.getMessage());       
        }
		return tmpReceiveBuf;
}

protected byte[] SendAPDUCommand(byte[] sendCmd, byte ISOCommand, int len)
        throws GemcoreFamilyException {

        byte[] tmpReceiveBuf = null;

		int maxLengthExpected = 0;

        // Above 248 data bytes for T=0, or 249 for T=1 (248 with an Le byte), the APDU is sent in two frames. lc above
        // maxlengthIsoIn is rejected first. With the OROS limit of 248, a split never happens,
        // since any lc that would need one is rejected.
        if (slotProtocol == 0) {
        		maxLengthExpected = 248;
	          maxlengthIsoIn = maxlengthIsoIn_T0;
        } else {
        		maxLengthExpected = (caseApdu == 4) ? 248 : 249;
	          maxlengthIsoIn = maxlengthIsoIn_T1;
        }

        if (lc > maxLengthExpected) {

			if (lc > maxlengthIsoIn) {
		    		throw new GemcoreFamilyException(
                msg.getDebugString("buffersentistolong_key") +
                maxlengthIsoIn +
                msg.getDebugString("requestedis_key") +
                lc);
			}

			// Splits an APDU that is too long for one frame. The last bufferLength bytes are
			// copied to index 270, and a six-byte header is built at 264..269: the ISO command,
			// four 0xFF bytes, then the tail length. Example for T=0 with lc 255: bufferLength is
			// 255 - 248 = 7. The tail frame is 6 + 7 = 13 bytes from offset 264, and the head
			// frame is len - 7 bytes from offset 0. sendCmd must hold at least 270 + bufferLength
			// bytes.
			int bufferLength = lc - maxLengthExpected;
			int secondBufferLength = bufferLength + 6;
			int firstBufferLength = len - bufferLength;

	        //#######################
    	    // Prepare packet for non-ICC through SUBPUART_XMIT
	        //#######################

			sendCmd[0] = ISOCommand;
			System.arraycopy(sendCmd, firstBufferLength, sendCmd, 270, bufferLength);
			sendCmd[264] = ISOCommand;

			sendCmd[265]= (byte) 0xFF;
			sendCmd[266]= (byte) 0xFF;
			sendCmd[267]= (byte) 0xFF;
			sendCmd[268]= (byte) 0xFF;
			sendCmd[269]= (byte) bufferLength;
			// SendBuffers sends the frame at offset 264 first and the head at offset 0 second.
			tmpReceiveBuf =	SendBuffers(sendCmd, firstBufferLength, 264, secondBufferLength);
        } else {
			tmpReceiveBuf = Send_Request(sendCmd, ISOCommand, len);
        }
		return tmpReceiveBuf;
}         
        
/**
 * Handles a T=0 reply with SW1 0x6C, whose SW2 gives the length the card wants. The request is
 * repeated with P3 (sendCmd[5]) set to SW2, and a P3 or SW2 of 0 stands for 256. Any other reply
 * is returned unchanged.
 */
protected byte[] CheckBufferObtained(byte[] tmpReceiveBuf, byte[] sendCmd, int len, byte ISOCommand) throws GemcoreFamilyException {
    int originalLength = 0;

        if(tmpReceiveBuf[tmpReceiveBuf.length-2] == 0x6C)   {
            tracer.debug("TransmitAPDU", msg.getDebugString("responset0_key"));
        
            originalLength = convertByte(sendCmd[5]);
            if (originalLength == 0) {
                originalLength = 256;
            }
    
            sendCmd[5] = tmpReceiveBuf[tmpReceiveBuf.length-1];
    
            le = convertByte(sendCmd[5]);
            if (le == 0) {
                le = 256;
            }
            byte[] receiveBuf = Send_Request(sendCmd, ISOCommand, len);
    
            // If the repeated reply holds more data than first asked for, it is cut to the
            // original length plus the two status bytes. Example: original P3 0x10 and SW 6C 20
            // give a reply of 32 data bytes plus 90 00, length 34. Since 34 - 2 = 32 > 16, 16 data
            // bytes and the status words are returned.
            if (originalLength < (receiveBuf.length - 2)) {
    
                byte buffer[] = new byte[originalLength + 2];
                System.arraycopy(receiveBuf, 0, buffer, 0, originalLength);
                System.arraycopy(receiveBuf, receiveBuf.length - 2, buffer, originalLength, 2);
    
                return buffer;
            }
            return receiveBuf;
        }
        return tmpReceiveBuf;
}
        
    /**
     * Get the status of a specific slot of the reader.
     *
     * @param slotID Slot in which the state of the slot is read.
     * @param modeOfReader If true, the auxiliary slot is queried with the slot info command instead of a power up test.
     * @return Return the available and activated slots of the reader.
     * @exception GemcoreFamilyException Throws if it was not possible to get the slot status of the reader.
     */    
    public byte[] getSlotStatus(int slotID, boolean modeOfReader)
        throws GemcoreFamilyException {

        byte[] status = null;

            try {
                if (notOros) {
                    switch (slotID) {
                    case 0:
                        status = transmitCommand(slotStatusCmdNonOros0);
                        break;
                    default:
				  		// Select auxiliary ICC slot
                        selectAuxiliaryIcc(slotID);
                        // With modeOfReader true, the slot info command is sent. Otherwise the
                        // slot is tested by powering it up and powering it down again when that
                        // succeeds, and the result is reported as 00 04 or 00 00.
                        if (modeOfReader == true)
                        {
                            status = transmitCommand(slotStatusCmdNonOrosType);
                        } else { 					  
                        status = transmitCommand(powerUpCmdAux);
                        if (status[0] == (byte)0x00) {
                          // Power down if the slot is on
                          status = transmitCommand(powerDownCmdAux);
                          // statusOk and statusFail are shared static arrays, so a caller that
                          // writes into the result changes every later result.
                          status = statusOk;
                        } else {
                          status = statusFail;
                        }
                    }
                    break;
                }                   
            } else {
            	switch (slotID) {
            	case 0:
            		status = transmitCommand(slotStatusCmdOros0);
            		break;
            	default:
            		// The slot is selected first. The one-shot status is likewise reduced to
            		// statusOk or statusFail, based on its first byte.
            		selectAuxiliaryIcc(slotID);
            		status = transmitCommand(slotStatusCmdOrosAux);
            		if (status[0] == 0x00) {
						status = statusOk;
					} else {
			  			status = statusFail;
			  	}
			  	break;
			}
		}              
            } catch (GemcoreFamilyException gemCoreFamilyException) {
                throw new GemcoreFamilyException(gemCoreFamilyException.getMessage());
            }
        return status;
    }

 	/** 
     * Get the firmware version of the smart card reader. 
     * @return The firmware version.
     * @exception GemcoreFamilyException Thrown if an error occured while trying to get the firmware version.
     */
	public String getFirmwareVersion()
        throws GemcoreFamilyException {

        byte[] receiveBuf = null;
        byte[] firmware = null;
        String returnFirmware = null;
        byte res;

        try {
            receiveBuf = transmitCommand(firmwareVersionCmd);
            if (receiveBuf == null) {
                throw new GemcoreFamilyException(msg.getString("couldntgetfirmware_key"));
            }
            res = receiveBuf[0];
            switch(res) {
            case 0x00 :
			   break;
            default :
	    	    //########################
	        	// Reader returned a problem
	    	    //########################
		    throw new GemcoreFamilyException(
									GetGemCoreErrorMessage(receiveBuf));
           }
   	        // The version is the whole reply after the status byte.
   	        firmware = new byte[receiveBuf.length-1];
			System.arraycopy(receiveBuf, 1, firmware, 0, firmware.length);           	
			returnFirmware = new String(firmware);
		   // For versions starting with this text, the full string is read from the second address.
		   // Its whole reply after the status byte becomes the version.
		   if (returnFirmware.startsWith("OROS-R2.99-")) {
        	   	receiveBuf = transmitCommand(firmwareVersionCmd2);
               	if (receiveBuf == null) {
                  throw new GemcoreFamilyException(msg.getString("couldntgetfirmware_key"));
                }
               	if (receiveBuf[0] != 0x00) {
                  throw new GemcoreFamilyException(
                    msg.getString("goterrorcode_key") +
                    receiveBuf[0] + 
                    msg.getString("fromreader_key"));
               	}
   	        	firmware = new byte[receiveBuf.length-1];
				System.arraycopy(receiveBuf, 1, firmware, 0, receiveBuf.length-1);           	
				returnFirmware = new String(firmware);
		}
  
        } catch (Exception t1e) {
            throw new GemcoreFamilyException(t1e.getMessage());
        }
        return returnFirmware;
    }

    /**
     * Select the specified underlying slot targeted
     * for direct unidirectional exchange.
     * @param slotID Slot in which the communication with the smart card is done.
     * @exception GemcoreFamilyException Thrown if an error occured with the reader
     */
    protected void selectAuxiliaryIcc(int slotID) throws GemcoreFamilyException
    {
        try {
            // The select is skipped when the slot is already current, saving one exchange per
            // command. The slot number goes as the third byte after 1F 02.
            if (slotID != currentSlot) {
                tracer.debug("selectAuxiliaryIcc", "select slot " + slotID);
                byte[] select = { (byte) 0x1F, (byte) 0x02, (byte) slotID };
                transmitCommand(select);
                currentSlot = slotID;
            }
        } catch (Exception comException) {
            throw new GemcoreFamilyException(comException.getMessage());
        }
    }


    /**
     * Disable TLP mode
     * @exception GemcoreFamilyException Thrown if an error occured with the reader
     */
    protected void disableTLPMode()
        throws GemcoreFamilyException {

        byte[] receiveBuf = null;
        try {
            receiveBuf = transmitCommand(disableTlpCmd);
            if (receiveBuf == null) {
                tracer.debug("disableTLPMode", 
                    msg.getDebugString("noresponsefromreader_key"));
                throw new GemcoreFamilyException(msg.getString("coudlntdisabletlp_key"));
            }
        } catch (Exception comException) {
            throw new GemcoreFamilyException(comException.getMessage());
        }
    }  
    
    /**
     * Select the on-board ISO Card.
     * @exception GemcoreFamilyException Thrown if an error occured with the smart card reader.
     */
    protected void selectISOCard()
        throws GemcoreFamilyException {

        byte[] receiveBuf = null;
        try {
            receiveBuf = transmitCommand(selectIsoCmd);
            if (receiveBuf == null) {
                tracer.debug("selectISOCard",
                	msg.getDebugString("noresponsefromreader_key"));
                throw new GemcoreFamilyException(msg.getString("coudlntselectiso_key"));
            } 
            
            // Any nonzero status from the ISO card select fails open.
            if (receiveBuf[0] != 0x00) {
                throw new GemcoreFamilyException(GetGemCoreErrorMessage(receiveBuf));
		    }
        } catch (Exception comException) {
            throw new GemcoreFamilyException(comException.getMessage());
        }
    }    
                      
    /** 
     * Method used to send terminal command
     *
     * @param command The terminal command 
     * @exception GemcoreFamilyException Thrown if an error occured with the smart card reader.
     */
    public byte[] sendTerminalCommand(byte[] command)
        throws GemcoreFamilyException {

        byte[] response;
        try {
            response = transmitCommand(command);
		} catch (Exception comException) {
            throw new GemcoreFamilyException(comException.getMessage());
        }
    
        return response;
    }

 /**
  * Clear the display of the reader. 
  *  
  * @exception GemcoreFamilyException Thrown if an error occured with the smart card reader.
  */
  	public void clearDisplay() throws GemcoreFamilyException {
  		
        try {
           	transmitCommand(clearDisplayCmd);        
     	} catch (Exception comException) {
            throw new GemcoreFamilyException(comException.getMessage());
        }
     }
     
  /**
   * Display text on the reader screen, up to 16 characters per line on two lines. 
   */
    public void display(String msg)
        throws GemcoreFamilyException{

        byte[] response;
        
        // Inside this method the parameter msg hides the msg resource field. Line one gets at most
        // the first 16 characters with 2B 80, and line two gets at most the next 16 with 2B C0.
        // A 20-character text sends an 18-byte frame, then a 6-byte frame.
        byte[] bytemsg = msg.getBytes();
        int i;

        try {

        	byte[] str = new byte[2 + (msg.length() <= 16 ? msg.length() : 16)];
        		
            str[0]=(byte)0x2B;            // Display command
            str[1]=(byte)0x80;            // display first line

            for( i=0;(i < (msg.length() <= 16 ? msg.length() : 16));i++){
                str[2 + i]=bytemsg[i];    // complete message
            }
            response = transmitCommand(str);
            if (msg.length() > 16) {
                str = new byte[2 + (msg.length() <= 32 ? msg.length() : 32) - 16];
                    
                str[0]=(byte)0x2B;            // Display command
                str[1]=(byte)0xC0;            // display second line

                for( i=0;((i+16) < (msg.length() <= 32 ? msg.length() :32));i++){
                	str[2 + i]=bytemsg[i+16];    // complete message
                }
                response = transmitCommand(str);
            }
     	} catch (Exception comException) {
            throw new GemcoreFamilyException(comException.getMessage());
        } 
    }

	
 	/**
 	* Takes the Input from the Keyboard.
 	*
 	* @param ioControl Information on min/max number of keys to enter.
 	* @param ioControl.timeOut TimeOut declared in Millisecond (converted to tenth of second for Gemcore command)
 	* @return The inptu of the card reader keyboard.
 	*/
  	public String keyboardInput(CardTerminalIOControl ioControl)
    	    throws GemcoreFamilyException{
		    
        String result = null;

    	    //########################
       	//	Check TimeOut
       	//########################
    	    byte[] str = new byte[3];
    	    byte keyBuffer = 0x20; // Just to be sure

    	    // timeout() * 1000 / 100 equals timeout() * 10, so 3 gives 30. Results above 255, the
    	    // longest wait the reader takes, are sent as 255.
    	    byte TimeOut =(byte)Math.min((ioControl.timeout()* 1000) / 100, 255);
            str[0]= (byte) 0x32;
	    		str[1]= TimeOut;
    	   	str[2]= (byte) 0x01;    // 1 = get buffer

            byte[] response;              
            response = new byte[] {0x0,0x0};    
                
            byte[] result_tab = new byte[ioControl.maxInputChars()];

            int i=0;
        	    try {
    			    //########### 
    			    // Loop which will check buffer status , read the buffer and check user input.
                //########### 
                    
                while( (response[0] == (byte)0x00) && (i < ioControl.maxInputChars())) {
                    // The same three-byte request (32, timeout, 01) is sent again on every round.
                    response = transmitCommand(str);
    						if (response[0] == (byte)0x00) {
                            // response = (TImer,leftstruct,key)
                            switch( response[1] ) {
                            case (byte)0x24    : 
                            	keyBuffer = 0x30;
                            	break;      // key 0
                            case (byte)0x11    : 
                            	keyBuffer = 0x31;
                                break;      // key 1
                            case (byte)0x21    : 
                            	keyBuffer = 0x32;
                                break;      // key 2
                            case (byte)0x31    : 
                            	keyBuffer = 0x33;
                                break;      // key 3
                            case (byte)0x12    : 
                            	keyBuffer = 0x34;
                                break;      // key 4
                            case (byte)0x22    : 
                            	keyBuffer = 0x35;
                                break;      // key 5
                            case (byte)0x32    : 
                            	keyBuffer = 0x36;
                                break;      // key 6
                            case (byte)0x13    : 
                            	keyBuffer = 0x37;
                                break;      // key 7
                            case (byte)0x23    : 
                            	keyBuffer = 0x38;
                                break;      // key 8
                            case (byte)0x33    : 
                            	keyBuffer = 0x39;
                                break;      // key 9
                            case (byte)0x14    : 
                            	keyBuffer = 0x45;
                                break;      // key E
                            case (byte)0x34    : 
                            	keyBuffer = 0x46;
                                break;      // key F
                            case (byte)0x41    : 
                            	keyBuffer = 0x41;
                                break;      // key A
                            case (byte)0x42    : 
                            	keyBuffer = 0x42;
                                break;      // key B
                            case (byte)0x43    : 
                            	keyBuffer = 0x43;
                                break;      // key C
                            case (byte)0x44    : 
                            	keyBuffer = 0x44;
                                break;      // key D
                            // An unmapped code leaves keyBuffer at the previous key, or at 0x20
                            // before any key.
                            default:
                                break;
                            }
                            // The key itself is not traced, the input may be a PIN
                            tracer.debug("keyboardInput", msg.getDebugString("key_key") + "*");
                            // Need to filter the keys thanks to CardTerminalIOControl
                            if (ioControl.inputSet() == null) {           
                                result_tab[i] = keyBuffer;
                                i++;
                            }
                            else {
                                // keep only the key If it belongs to the input set.
                                if (ioControl.inputSet().indexOf(keyBuffer) != -1) {
                                    result_tab[i] = keyBuffer;
                                    i++;
                                }
                                else {
                                    // check if this is the terminator
                                    if ( (ioControl.terminatorSet() == null) || (ioControl.terminatorSet().indexOf(keyBuffer) != -1 )) {
                                        // A key in the terminator set ends input. Any other key
                                        // outside the input set resets the keyboard buffers and is
                                        // dropped.
                                        break;
                                    }
                                    else {
                                        //key is not part of the input set. Reset the keyboard to clean the input.
                                        response = transmitCommand( keyboardReset );
                                    } 
                                }
                            } 
                        }
                        else if (response[0] == (byte)0xCF) 
                            response[0]=(byte)0x00;
                        else if (response[0] == (byte)0x04){
                            return "Timeout";
                        }            
                    }
                } catch(Exception t1) {
                    throw new GemcoreFamilyException(t1.getMessage());
    			}
                if (i != 0) {
                    // construct the string
                    // Unused slots of result_tab stay 0, and trim removes them along with spaces.
                    // With no key stored, the result is a single space.
                    result = new String(result_tab).trim();            
                } else {
                    result = " ";
                }
                return result;
    	}

    /**
    * Primitive method fot sending byte buffer to the reader by escaping it 
    * in the CCID or the serial communication layer.
    *
    * @param command The byte array to send to the smart card reader
    * @return The byte array received from the reader.
    * @exception GemcoreFamilyException Throws if an error occured with the reader.
    */
    protected byte[] transmitCommand(byte[] command) 
        throws GemcoreFamilyException {

        try {
 		  return transmitCommand(command, 0, command.length);
        } catch (GemcoreFamilyException t1e) {
            throw new GemcoreFamilyException(t1e.getMessage());
        }
    }

    /**
    * Primitive method fot sending byte buffer to the reader by escaping it 
    * in the CCID or the serial communication layer.
    *
    * @param command The byte array to send to the smart card reader
    * @param offset The position from which to start reading in the byte array
    * @param length The number of bytes to send
    * @return The byte array received from the reader.
    * @exception GemcoreFamilyException Throws if an error occured with the reader.
    */
    
    protected byte[] transmitCommand(byte[] command, int offset, int length) 
        throws GemcoreFamilyException {

        byte[] response = null;
        byte[] temp = null;
        StringBuffer constructstring = new StringBuffer();
        
        temp = new byte[length];
        // This copy of the sent slice is used for tracing only; the transport sends from command
        // at offset.
        System.arraycopy(command, offset, temp, 0, length);
        constructstring.append(
        msg.getDebugString("commandsent_key") + length + 	
        msg.getDebugString("bytes_key") + "<<" +
        HexString.hexify(temp) + 
        ">>");
        tracer.debug("transmitCommand", constructstring.toString()); 

            try {
				// Byte 0 of the reply is the reader status and is kept in the returned array, so
				// callers strip it themselves. Only the rest is traced as received data.
				response = transport_layer.transmit(VelnetiaBlockProtocol.HOST_ID, VelnetiaBlockProtocol.TERMINAL_ID, command, offset, length);
            } catch (Exception t1e ) {
                throw new GemcoreFamilyException(t1e.getMessage());
            }

		byte[] buf2 = new byte[response.length-1];
		StringBuffer constructstring2 = new StringBuffer();

		System.arraycopy(response,1,buf2,0,response.length-1);

		constructstring2.append(
		msg.getDebugString("response_key")+ 
      HexString.hexify(response[0]) + 
      msg.getDebugString("bufferreceived_key") + 
      " <<" + 
      HexString.hexify(buf2) +
		">>");

		tracer.debug("transmitCommand", constructstring2.toString());        
        
        return response;
    }

 	/**
 	* Method used in order to get the reader messages in a clear way.
 	*/
     
	protected String GetGemCoreErrorMessage(byte[] response, int offset, int len){
       byte[] buf = new byte[len];

		System.arraycopy(response,offset,buf,0,len);
		return GetGemCoreErrorMessage(buf);
	}

	/**
	 * Turns byte 0 into text through messageStatus and appends the remaining bytes in hex.
	 * response must hold at least one byte.
	 */
	protected String GetGemCoreErrorMessage(byte[] response){

        String str2 = null;
		StringBuffer constructstring2 = new StringBuffer();
        byte res;
		byte[] buf2 = new byte[response.length-1];
 		
        res = response[0];
        str2 = messageStatus.toString(res);
		System.arraycopy(response,1,buf2,0,response.length-1);

		constructstring2.append(str2 + 
      	msg.getDebugString("bufferreceived_key") + 
      	" <<" + 
      	HexString.hexify(buf2) +
		">>");
		
		return constructstring2.toString();        
    }
}
