/*
 * Maps short lookup keys to English debug phrases that tracing code writes out. ListResourceBundle
 * gets the pairs by calling getContents, and ResourceHandler.getDebugString reads one value by
 * key. If a key is absent, that method returns the key text itself, so a missing entry shows up in
 * the trace as its raw key and raises no error. Callers such as SerialComm join these values to
 * numbers, port names and other phrases, so the leading and trailing spaces inside many values
 * serve as separators and should be kept when text is edited.
 */
package com.velnetia.opencard.terminal;

import java.util.ListResourceBundle;

/**
 * Debug message table loaded by ResourceHandler under the base name
 * com.velnetia.opencard.terminal.MessagesDebug, so the class name and package must keep matching
 * that string. Every value is a String, which getDebugString relies on when it calls getString.
 */
public class MessagesDebug extends ListResourceBundle {

    /*
	Information for class Tracer
	*/
	
	public Object[][] getContents() {
		// Returns the shared static array itself rather than a copy. ListResourceBundle calls this
		// when it first needs a key and builds its own lookup table from the pairs it reads.
		// Changes made to the array's rows after that first lookup are therefore not seen by an
		// already loaded bundle instance. New messages have to be added to the array literal
		// below, not set at run time.
		return contents;
	}

	/**
	 * Each row is a {key, value} pair. Keys are matched exactly, including case and spaces, so
	 * "cardRemoved_key" and "cardremoved_key" are two separate entries. Keys that contain a space,
	 * such as "Get portID_key", are valid and must be looked up with that space. As a traced
	 * example, SerialComm logs getDebugString("settrytocommunicate_key") + 19200 +
	 * getDebugString("baud8n1_key"). This yields " Set and try to communicate at baud rate= 19200
	 * baud with 8N1 ", where the spaces come from the stored values. A row with a null key or
	 * value makes the bundle fail to load its table.
	 */
	static final Object[][] contents =  {
		
		{"addtopolling_key", 	 		" add terminal to polling-list "},
		{"baud8n1_key",					" baud with 8N1 "},
		{"bufferreceived_key",			" buffer returned by the card: "},
		{"buffersentistolong_key",  	" Buffer's length sent to card exceeds the reader capability, maximum is "},
		{"bufferreceiveistolong_key", 	" Buffer's length to receive data exceeds the reader capability, maximum is "},
		{"bytes_key",            		" bytes "} ,
		{"byteslength_key",				" + bytes length "},
		{"cantopencommport_key",		" Can't open Communication port or can't communicate with the reader"},										
		{"cardfound_key",		 		" Card found in slot "},
		{"cardremoved_key",		 		" Card removed - invalidate cached informations. "},
		{"caseshort_key",		 		" Case Short "},
		{"checkslot_key",				" Check Slot ID "},
		{"close_key",					" close "},
		{"closeinstreams_key",			" close serial in streams "},
		{"closeoutstreams_key",			" close serial output streams "},
		{"closeserialport_key",			" close serial port "},
		{"commandsent_key",				" Command Sent to reader... Length of this buffer "},
		{"ConnectionSuccess_key",		" The connection is succeed "},
		{"ConnectionNotSuccess_key",	" The connection has failed "},
		{"datalength_key",				" Data length = "},
		{"disabletlp_key",				" disable TLP mode "},
		{"endofinternalsendapdu_key",	"end of internalsendapdu method"},
		{"expected_key",		        " expected "},
		{"exception_key",		 		" Exception sending POWER_UP_CARD instruction "},
		{"factoryneeds_key",		 	" Factory needs 3 parameters for GemCore-based terminal "},
		{"getcardid_key",	            " get the CardID "},
		{"getfirmware_key",				" get firmware version from reader "},
		{"gotresponse_key",		        " got response: "},
		{"ifs_key",						" IFS set to "},
		{"ifsresponse_key",				" IFS response error "},
		{"invalidreader_key",	   		" Invalid reader! "},
		{"key_key",	   					" key : "},
		{"lc_key",						" Lc = "},
		{"le_key",						" Le = "},
		{"nocardinserted1_key",	  		" no card inserted "},
		{"nocardfound_key",				" No Card found "},
		{"nomoreretries_key",			" No more tries available "},
		{"noresponsefromreader_key",	" no response from reader "},
		{"notisocase_key",				" Not an ISO case Treated as case: "},
		{"notifylistcardinserted_key",	" notify CTListeners about inserted card "},
		{"notifylistcardremoved_key",	" notify CTListeners about removed card "},
		{"open_key",					" opening chipcore layer"},
		{"openserial_key",				" opening serial port "},
		{"orosbased_key",				" Oros Based reader: "},
		{"pollingerrorsoccured_key",	" Polling Errors Occured "},
		{"pollslots_key",				" Poll Slots "},
		{"portsettrytocommunicate_key",	" Port Set to and try to communicate at baud rate= "},
		{"powerdowncard_key",			" power Down Card "},
		{"powerdown_key",				" power Down Slot "},
		{"powerupatr_key",				" power up card and get ATR "},
		{"powerupcard_key",				" power up card and get ATR "},
		{"powerup_key",					" power Up slot "},
		{"protocolused_key",			" Protocol Used :"},
		{"readerfirmware_key",			" reader firmware: "},	
		{"readerinitfailed_key",		" Reader initialization failed. "},
		{"readerstatus_key",			" Reader status : "},
		{"removeterminal_key",			" remove terminal from polling list "},
		{"requestedis_key",			    " requested is "},
		{"response_key",				" Reader status value: "},		
		{"responset0_key",	 			" T=0 response cases 4S.2 or 4S.3 "},
		{"responset0other_key",   	 	" T=0 response other cases "},
		{"resetcard_key",	 			" reset the card "},
		{"returncardid_key",	 		" return CardID from cached ATR: "},
		{"selectiso_key",	  			" select ISO card driver "},
		{"sendblock_key",	 			" Send S-BLOCK to reader for init-request."},
		{"sendcommand_key",	  			" Send command "},
		{"sendfirstbuffer_key",	   		" Send First buffer "},
		{"sending_key",	    			" sending "},
		{"sendsecondbuffer_key",		" Send second buffer "},
		{"settrytocommunicate_key",  	" Set and try to communicate at baud rate= "},
		{"slotidnotfound_key",	   		" SlotID not found "},	
		{"slotid_key",		  			" SlotID : "},		
		{"starttimer_key",				" Start Timer "},
		{"Startthread_key",	            " Start thread polling "},
		{"statusslot_key",				" Status on Slot : "},
		{"supposebaud_key",   			" Suppose Baud rate reader set to = "},
		{"t1exception_key",	    		" T1Exception remapped to GemcoreFamilyException "},
		{"threadkilled_key",	   		" Thread Killled "},
		{"typeunknow_key",				" Type unknown: "},
		{"updatecardstatus_key",		" Update internal card status information. "},
		{"foundreader_key",				" Knowning the reader requested. "},
		
		{"initserial_key",      	   " Instantiates the serial communication object"},
								
		{"instantiatesgemcore_key",      " Instantiates the GemCore layer object"},
			
		{"instantiatesgpb_key",      	   " Instantiates the Velnetia Block protocol object"},
		
		{"initusb_key",      	   " Instantiates the USB communication object"},
		
		/** Used in SerialComm.open */
		{"BaudRatespecified_key",      	   "BaudRate specified is not valid"},
		
		/** Used in SerialComm.open */
		{"UsespecificBaudRate_key",      	   "Uses specified BaudRate"},
		
		/** Used in SerialComm.open */
		{"NoBaudRatespecified_key",      	   "No BaudRate specified in Gempluscardterminal.properties file so use normal baud rate initialisation"},
		
		{"UsesTPDUISO_key",      	   "Card terminal uses the ISO normatives TPDU."},
		
		{"UsesnotTPDUISO_key",      	   "Card terminal uses the velnetia normatives."},
		
		/** Used in SerialComm.open */
		{"Get portID_key",      	   " Get communication port ID"},
		{"Get serPort_key",      	   " Get serial Port"},
		{"set FlowControlMode_key",      	   " set Flow Control Mode"},
		{"getOutputStream_key",      	   " get Output Stream"},
		{"getInputStream_key",      	   " get Input Stream"},
		{"Poll_key",      	   " Poll slot(s)"},
		{"cardInserted_key",      	   " cardInserted"},
		{"cardRemoved_key",      	   " cardRemoved"},
	};

	
}
