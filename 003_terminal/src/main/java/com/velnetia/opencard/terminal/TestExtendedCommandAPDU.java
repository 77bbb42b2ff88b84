/*
 * Runs a manual test of extended command APDUs on one inserted card through OpenCard. It starts
 * the framework, waits for a card, prints its ATR and historical bytes, then gets a
 * PassThruCardService and sends a fixed sequence of SELECT, class-0x80 instruction 0x3A, UPDATE
 * BINARY and READ BINARY commands, printing each command and response. The service is kept in a
 * static field that main assigns once and uses for every send. The no-card return, the normal end
 * and the exception handler each call SmartCard.shutdown, so the framework started on entry is
 * stopped on every exit from main.
 */
package com.velnetia.opencard.terminal;

import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.Slot;
import opencard.core.util.HexString;
import opencard.opt.util.PassThruCardService;

//classe de test des APDUs etendues

public class  TestExtendedCommandAPDU { 

       
	/* test de cas de transmission d'APDUs etendues
	 */

	static PassThruCardService myCardService = null;

		public static void main(String[] args){
		ExtendedCommandAPDU  commandToSend = null;
		ResponseAPDU        responseFromCard = null;
	
		
	try{
               SmartCard.start();
		System.out.println("Insert T=0 or T=1 smart card Test (Timeout 15s) ");
		// CardRequest(15) is the 15-second timeout announced just above; a null result means no
		// usable card and is handled in the else branch.
		SmartCard myCard = SmartCard.waitForCard(new CardRequest(15));
                if (myCard != null) {
                // Get card ID, card ID will contain the slot ID the card was inserted into
                CardID cardID = myCard.getCardID();
                printCardID(cardID);
                } else {
                System.out.println("did not get a SmartCard esquimau object!");
                // No card service exists yet, so the framework is shut down here before the early
                // return.
                SmartCard.shutdown();
                return;
                }


		// The cast holds because PassThruCardService is the class requested; every later APDU goes
		// through this service.
		myCardService = (PassThruCardService)myCard.getCardService(PassThruCardService.class,true);
			
			
		/* Getting the physical cardterminal object */
                Slot slot = myCard.getCardID().getSlot(); 
                slot.getCardTerminal();

		/*  selection du fichier EF 3F3F */
		byte[] efFile3F3F = {(byte) 0x3F, (byte) 0x3F}; 
		// ISO 7816-4 SELECT (INS 0xA4) of file identifier 3F3F with P1 = 2 and P2 = 0x0C; this
		// six-argument form adds one more byte after the two data bytes.
		commandToSend = new  ExtendedCommandAPDU((byte)0x00, (byte)0xA4, (byte)2 ,(byte)0x0C,efFile3F3F,(byte)0x12);     

	        System.out.println("*******************************");          
		System.out.println("***** Select 3F3F EF file *****");
		System.out.println("Command: " + commandToSend.toString());   
	        responseFromCard=myCardService.sendCommandAPDU(commandToSend);
		System.out.println("Response: " + responseFromCard.toString());  
		System.out.println("*******************************"); 

             /*  Test CASE 0 */


	        commandToSend = new  ExtendedCommandAPDU((byte)0x80, (byte)0x3A, (byte)0, (byte)0);     

	        System.out.println("*******************************");     
	        System.out.println("********* Case 0 APDU *********");     
		System.out.println("Command: " + commandToSend.toString());   
	  	responseFromCard=myCardService.sendCommandAPDU(commandToSend);
		System.out.println("Response: " + responseFromCard.toString());  
		System.out.println("*******************************");     




		System.out.println("**************************************************************");    
		System.out.println("*****                  Write in EF file                *******"); 
		System.out.println("**************************************************************");    
		 /* number of data to be transported */
		int  maxbuflength_IsoOut                        = 255;     /* max Transmission buffer length out */
		int  maxbuflength_IsoIn                         = 255;     /* max Transmission buffer length in */
		byte[] inputDatas1 = new byte[maxbuflength_IsoOut];


		// Re-selects 3F3F, this time with P1 = 0 and no trailing byte, before the write loop.
		commandToSend = new  ExtendedCommandAPDU((byte)0x00,(byte)0xA4,(byte)0 ,(byte)0x0C,efFile3F3F);     
	        System.out.println("***** Select 3F3F EF file *****");
	  	responseFromCard=myCardService.sendCommandAPDU(commandToSend);
		System.out.println("Response: " + responseFromCard.toString());  

	     
	     /* write in EF */

	   for(int i = 251; i <= maxbuflength_IsoIn ; ++i){      /* test des longueurs de 251 a maxbuflength_IsoIn */
		System.out.println("Counter = "+i);
		if (i==5) i=126;     /* On saute les longueur de 5 a 125 pour ne pas perdre trop de temps pour tout tester */
		if (i==134) i=240;  
		int numberOfbyteRequested = (i==0) ? (256) : (i);     /* une longueur de 0 correspond a 256 octets */
		// The 0xAA reset pattern is always 255 bytes, so a shorter write leaves its tail visible
		// in the read-back.
		byte[] ResetBuff  = new byte[maxbuflength_IsoIn];
		byte[] inputDatas = new byte[numberOfbyteRequested];
		/* reset the whole buffer */
		for (int index=0;index<maxbuflength_IsoIn;index++)   ResetBuff[index]=(byte)0xAA;

		// UPDATE BINARY (INS 0xD6) at offset 0 clears the previous pass's data before the new
		// write.
		commandToSend = new  ExtendedCommandAPDU((byte)0x00,(byte)0xD6,(byte)0 ,(byte)0,ResetBuff);   
	        System.out.println("***** Reset EF file *******");
		responseFromCard=myCardService.sendCommandAPDU(commandToSend);
		System.out.println("Response: " + responseFromCard.toString());
	     
		// The cast wraps values above 127, so the buffer holds 0x00, 0x01 … up to byte i-1.
		for (int index=0;index<numberOfbyteRequested;index++) inputDatas[index]=(byte)index;	 

		// Example: for i = 253 this writes 0x00..0xFC over the 0xAA pattern, so the 255-byte
		// read-back below should end with two 0xAA bytes.
		commandToSend = new ExtendedCommandAPDU((byte)0x00,(byte)0xD6,(byte)0 ,(byte)0,inputDatas);
		System.out.println("***** Write in EF file *******");
		System.out.println("Length of buffer :" +numberOfbyteRequested);
		System.out.println("Command: " + commandToSend.toString());   
		responseFromCard=myCardService.sendCommandAPDU(commandToSend);
		System.out.println("Response: " + responseFromCard.toString());  

		/* read back */       
		commandToSend = new  ExtendedCommandAPDU((byte)0x00,(byte)0xB0,(byte)0 ,(byte)0,(byte)maxbuflength_IsoOut);     
		System.out.println("********** Read back **********");
		System.out.println("Command: " + commandToSend.toString());   
	        responseFromCard=myCardService.sendCommandAPDU(commandToSend);
		System.out.println("Response: " + responseFromCard.toString());  
	   }

		  /* send 255 bytes */
	       
		for (int i=0;i<maxbuflength_IsoOut;i++) inputDatas1[i] = (byte)i;
		// Writes 255 bytes 0x00..0xFE at offset 0, filling the whole range the read loop below
		// then reads.
		commandToSend = new ExtendedCommandAPDU((byte)0x00,(byte)0xD6,(byte)0 ,(byte)0,inputDatas1);

		System.out.println("*******************************");    
		System.out.println("***** Read the EF file *******"); 
		System.out.println("Command: " + commandToSend.toString());   
	        responseFromCard=myCardService.sendCommandAPDU(commandToSend);
		System.out.println("Response: " + responseFromCard.toString()); 
		System.out.println("*******************************"); 


		/* selection du 3F3F **/
		commandToSend = new  ExtendedCommandAPDU((byte)0x00, (byte)0xA4, (byte)2 ,(byte)0x0C,efFile3F3F,(byte)0x12);     

	        System.out.println("*******************************");          
		System.out.println("***** Select 3F3F EF file *****");
		System.out.println("Command: " + commandToSend.toString());   
	        responseFromCard=myCardService.sendCommandAPDU(commandToSend);
		System.out.println("Response: " + responseFromCard.toString());  
		System.out.println("*******************************"); 

        /* read binary  in EF file */

	   for(int i = 2; i <= (maxbuflength_IsoOut -1 ) ; ++i){  /* test des longueurs de 2 a maxbuflength_IsoOut - 1 */
		int numberOfbyteRequested = (i==256) ? (0) : (i);
		commandToSend = new ExtendedCommandAPDU((byte)0x00,(byte)0xB0,(byte)0 ,(byte)0,(byte)numberOfbyteRequested);     

		System.out.println("*******************************"); 
		System.out.println("*****  Read file *****");   
		System.out.println("Length of buffer :" +i); 
		System.out.println("Command: " + commandToSend.toString());   
		responseFromCard=myCardService.sendCommandAPDU(commandToSend);
		System.out.println("Response: " + responseFromCard.toString()); 
		System.out.println("*******************************"); 
	    }
		   	

		System.out.println("*******   End of Test *********");
		SmartCard.shutdown();  

	}catch(Exception e) {
		// The trace goes to System.out so it appears in line with the command and response log.
		e.printStackTrace(System.out);  
		SmartCard.shutdown();
		}
	}


        /**
         * Collects the hex ATR and the historical bytes in one buffer and prints it with a single
         * println.
         */
        public static void printCardID(CardID cardID) {
	// print ATR and historicals to a String
	StringBuffer sb = new StringBuffer("Obtained the following CardID:\n\n");
	// print ATR
	byte[] atr = cardID.getATR();
	sb.append(HexString.hexify(atr)).append('\n');
	// print historicals
	appendHistoricals(sb, cardID);
	// really print the info to System.out
	System.out.println(sb);
    }

	/**
	 * Appends the historical bytes to sb both as hex and as a rough printable string.
	 */
	private static void appendHistoricals(StringBuffer sb, CardID cardID) {
	// print historical bytes
	byte[] hist = cardID.getHistoricals();
	sb.append("Historicals: ");
	// A card without historical bytes is reported as "none" and the string form is skipped.
	if (hist == null) {
	    sb.append("none\n");
	} else {
	    sb.append(HexString.hexify(hist)).append('\n');
	    sb.append("as a string: ");
	    // look if there are some printable characters
	    for (int i = 0; i < hist.length; i++) {
		// Java bytes are signed, so both control bytes and bytes above 0x7F compare below 0x20 and
		// become spaces; for example 0x41 gives 'A', while 0x05 and 0x90 (-112) both give ' '.
		sb.append((hist[i] < 0x20) ? ' ' : (char) hist[i]);
	    }
	    sb.append('\n');
	}
    }
}
