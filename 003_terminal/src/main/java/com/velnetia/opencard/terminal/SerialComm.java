package com.velnetia.opencard.terminal;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import opencard.core.util.Tracer;

/**
 * Serial communication object talking to the reader through a serial port.
 */
 
class SerialComm extends CommunicationLayer{		
	// ***** For debugging ***** //
	   
	/**
	* Debug tracer object used for printing debugging messages.
	*/
	protected static Tracer ctracer = null;

	//-----------------------------------------------------------------------//
	// DEFINITIONS                                                           //
	//-----------------------------------------------------------------------//

	static final byte[] Request_BAUD_9600={54,48,48,50,48,65,48,52,54,67,03};	
	/**
	 * Request frames sent as-is by open and close. Only the reader's reply is checked, against
	 * Baud_Already_SetStatus.
	 */
	static final byte[] Request_BAUD_19200={54,48,48,50,48,65,48,51,54,66,03};	
	static final byte[] Request_BAUD_38400={54,48,48,50,48,65,48,50,54,65,03};
	/**
	 * Expected 9-byte reply to a rate request. open and close compare the receive buffer against
	 * it byte by byte, so that buffer must hold at least 9 bytes.
	 */
	static final byte[] Baud_Already_SetStatus= {54,48,48,49,48,48,54,49,03};
		
	private SerialPort serialPort = null;
	private InputStream inStream = null;
	private OutputStream outStream = null;
	
	private int timeOutValue = 5000;
	private int baudRate;
	public InputStream in;
	public OutputStream out;
	
	/**
	 * Set to false as soon as the BaudRate property parses as a number, even one open later
	 * rejects. close switches the reader back to 9600 only when this is false.
	 */
	private boolean defaultBaud= true;

	//-----------------------------------------------------------------------//
	// CONSTRUCTORS                                                          //
	//-----------------------------------------------------------------------//
	
	SerialComm(String name, String address, ResourceHandler msgHandler) {
		super(name,address ,msgHandler);
		ctracer = new Tracer(SerialComm.class);
	}

	//-----------------------------------------------------------------------//
	// PUBLIC METHODS                                                        //
	//-----------------------------------------------------------------------//
	/**
	 * Opens the serial port and sets up the baud rate with the reader.
	 * @return <code>true</code> if the reader answered at the chosen baud rate.
	 */
	public boolean open(byte[] buf, int timeoutvalue)
								throws SerialCommException {
		// buf receives every reply. It must hold at least 9 bytes and any whole reply readbuffer
		// collects, up to 260. timeoutvalue becomes the port receive timeout only after a
		// successful exchange; the 100 ms value set below is used while probing.
		boolean connection = false;
		CommPortIdentifier portId = null;
		
		try {
			long baudR =0;
			int BaudrateTriescounter=0;
			int receiveCount=0;
			boolean SetspecificBauRateRequested= true;
	        String fileName = System.getProperty("java.home") + java.io.File.separator + "lib" + java.io.File.separator + "Gempluscardterminal.properties";
			Properties props = new Properties();
	        try {
	           try (InputStream propsIn = new BufferedInputStream(new FileInputStream(fileName))) { props.load(propsIn); }
	           try {
	            // A missing property makes baudratestring null, and a non-numeric one fails to
	            // parse. Either lands in the catch and switches to probing. The value "default"
	            // keeps a specific request, at 9600.
	            String baudratestring = props.getProperty("BaudRate");
         		baudR = 9600;
                if ((baudratestring.equals("default")) ) { 
                	//put 9600
                   defaultBaud = true;
                   }
                else {
                  baudR = Long.parseLong(baudratestring);
                  defaultBaud = false;
                 }
             } 
             catch (Exception e) {
             	 SetspecificBauRateRequested= false;
	            }
				baudRate=9600;
	            if (!SetspecificBauRateRequested) {
	            	ctracer.debug("open",msg.getDebugString("NoBaudRatespecified_key"));
		        }
	            else {
		            if (!defaultBaud) {
		               // Only these three rates are accepted; any other number also falls back to
		               // probing from 9600.
		               if ((baudR == 9600) | (baudR == 19200) | (baudR == 38400) ) {
		            		baudRate = (int) baudR;
		            		ctracer.debug("open",msg.getDebugString("UsespecificBaudRate_key"));
		            	} // if
		            		else {
		            			SetspecificBauRateRequested =false;
		            			ctracer.debug("open",msg.getDebugString("BaudRatespecified_key"));
		            		}
		            } // if
		            
		             
		        } // else    
		     } // try
	         catch (IOException e) {
	          // Without a readable properties file the rate is probed, starting from 9600.
	          ctracer.debug("open",msg.getDebugString("NoBaudRatespecified_key"));
	          baudRate=9600;
	          SetspecificBauRateRequested=false;
	         }
	         	
			ctracer.debug("open",msg.getDebugString("openserial_key")+ getAddress);
			ctracer.debug("open",msg.getDebugString("Get portID_key")+getAddress);
			portId = CommPortIdentifier.getPortIdentifier(getAddress);	
			ctracer.debug("open",msg.getDebugString("Get serPort_key")+getAddress);
			// Waits up to 5000 ms if another owner holds the port; getName is recorded as the
			// owner.
			serialPort = (SerialPort)portId.open(getName, 5000);
			/* Maximum time to waite 5000 milli Second to open the port*/
			timeOutValue=timeoutvalue; 
			ctracer.debug("open",msg.getDebugString("set FlowControlMode_key")+getAddress);
			// 0 selects no flow control. A threshold of 1 with a 100 ms receive timeout makes each
			// read return after one byte or give up after 100 ms; readbuffer treats a -1 result as
			// no byte.
			serialPort.setFlowControlMode(0);
			serialPort.enableReceiveThreshold(1);
			serialPort.enableReceiveTimeout(100);
		    
		    ctracer.debug("open",msg.getDebugString("getOutputStream_key")+getAddress);
			outStream = serialPort.getOutputStream();
			ctracer.debug("open",msg.getDebugString("getInputStream_key")+getAddress);
			inStream = serialPort.getInputStream();
			
			int actualbaud = serialPort.getBaudRate();
			int actualDataBits =serialPort.getDataBits();
			int actualParity =serialPort.getParity();
			
		    ctracer.debug("open","Serial port config: "+ "Actual Baud Rate is : " +actualbaud+ " Data bits is : "+actualDataBits+ " Parity is : "+actualParity);
		    
			ctracer.debug("open",msg.getDebugString("supposebaud_key")+ 9600 +msg.getDebugString("baud8n1_key")); 
			// 8 data bits, 1 stop bit, no parity (8N1), the framing used at every rate below. The
			// port starts at 9600, the reader's default, so a first rate request reaches it.
			serialPort.setSerialPortParams(9600,8,1,0);
			
			// No baud rate specified: probe the reader by stepping through 9600, 19200 and 38400 bauds
			if (!SetspecificBauRateRequested) { 
				
				// Each pass sends the request for the next rate at the current rate, steps the
				// port up, and repeats the request there. For example, at 9600 the 19200 request
				// is sent, the port moves to 19200, and the 19200 request is sent again.
				while ((baudRate <= 38400 ) && (BaudrateTriescounter <= 3)) {
					BaudrateTriescounter ++;
					if (baudRate==19200) {
					write(Request_BAUD_38400);
					}	
					else if (baudRate==9600)
					  write(Request_BAUD_19200);
					else {
					  write(Request_BAUD_9600);
					 } // else
							
					// This reply only drains the line; its count is not used.
					readbuffer(buf);
				    
					// The rate steps 9600, 19200, 38400, then wraps back to 9600.
					if (baudRate==38400) {	
						baudRate =9600;
					 }
					 
					else { baudRate = baudRate +baudRate;
					}
					ctracer.debug("open",msg.getDebugString("settrytocommunicate_key")+ baudRate + msg.getDebugString("baud8n1_key"));
					serialPort.setSerialPortParams(baudRate,8,1,0);
				
					
					// Only the reply to this repeated request decides success at the new rate.
					if (baudRate==19200)
					      write(Request_BAUD_19200);
					    else if (baudRate==38400) 
					      write(Request_BAUD_38400);
					     else 
					       write(Request_BAUD_9600);
				        receiveCount=readbuffer(buf);
				          
					
				        if (receiveCount== 0) {
					      ctracer.debug("open", msg.getDebugString("ConnectionNotSuccess_key"));
					      // An empty reply on the third pass ends probing with whatever connection
					      // state earlier passes left.
					      if (BaudrateTriescounter==3) { 
					             ctracer.debug("open",msg.getDebugString("nomoreretries_key")+ BaudrateTriescounter);
					             break;
					        } // if
					      else {
					         switch (BaudrateTriescounter){
					         case 1 : 
						             baudRate =19200;
					    			 break; 
						    case 2 : 
					                 baudRate =38400;
					                 break;
						    case 3 : 
					                 baudRate =9600;
					                 break;	     					  
					       } // switch
					    }// else    
					
					
				   } //if (receiveCount== 0) 
				else {
					boolean bufstatus = false;
					// Only an exact 9-byte reply is compared. A match at 38400 ends probing; a
					// match at a lower rate sets connection and goes on to try the next rate.
					if (receiveCount== 9 ) {
						// The flag ends true only if all 9 bytes match, since the loop stops at
						// the first difference.
						for (int pos=0;pos < receiveCount;pos++)
				         if (buf[pos]!=Baud_Already_SetStatus[pos]) {
				        	bufstatus = false;
				        	break;
				         } // if    
				         else { bufstatus = true;
				              } // else    
				    	    
				        if (bufstatus) {
				        	connection =true;
				        	ctracer.debug("open", msg.getDebugString("ConnectionSuccess_key"));
				        	if (baudRate==38400) break;
				        } // if
				        else { 
				        	ctracer.debug("open", msg.getDebugString("ConnectionNotSuccess_key"));
				        	serialPort.setSerialPortParams(baudRate,8,1,0);
				        }// else	       
				     } // if
				    else {
						ctracer.debug("open", msg.getDebugString("ConnectionNotSuccess_key"));
					}
				} //else 
				    	    
				 }// While loop
			 }
		     else {
		     		// With a specified baud rate, ask the reader to switch to it.
		     		byte [] request= null;
		     		// On this branch baudR is always 9600, 19200 or 38400 ("default" leaves 9600),
		     		// so request is never null.
		     		if (baudR==9600) 
		     			request = Request_BAUD_9600;
		     		else if (baudR==19200) 
		     			request = Request_BAUD_19200;
		     		  else if (baudR==38400) 
		     			request = Request_BAUD_38400;
		     		 // The request is sent before and after the port is set to baudRate, as in the
		     		 // probe loop; only the second reply is checked.
		     		 write(request);
		     		     
                // Sets the port to the baud rate specified in the properties file
		     	serialPort.setSerialPortParams(baudRate,8,1,0);
		     	write(request);
				
				receiveCount=readbuffer(buf);			
				boolean bufstatus = false;
				// An empty reply leaves bufstatus false. Otherwise the first 9 bytes of buf are
				// compared whatever receiveCount is.
				if (receiveCount!=0) {
				for (int pos=0;pos < Baud_Already_SetStatus.length;pos++)
		         	if (buf[pos]!=Baud_Already_SetStatus[pos]) {
		        		bufstatus = false;
		        		break;
		         	} // if    
				    else { bufstatus = true;
					} // else
				}
		     	if (bufstatus) {
		     		connection =true;
		     		ctracer.debug("open", msg.getDebugString("ConnectionSuccess_key"));
		     	} // if
		     	else { 
		     		ctracer.debug("open", msg.getDebugString("ConnectionNotSuccess_key"));
		     	}
		     } // else
		     	
		     // Success replaces the 100 ms probe timeout with the caller's timeout.
		     if (connection) {
		     	serialPort.enableReceiveTimeout(timeoutvalue);
		     }
		     else {// It is not possible to communicate with the reader so close the serial port
	    		 // close also asks the reader to return to 9600 when a numeric rate was
	    		 // configured.
	    		 close();
	    	 } 
		    
		} catch (Exception e) {
			// Any error closes the port and is rethrown with only its message; the original
			// exception type is not kept.
			ctracer.debug("open"," Exception is:" + e.getMessage());
			close();
			throw new SerialCommException(e.getMessage());
		}
	

			int actualbaud = serialPort.getBaudRate();
			int actualDataBits =serialPort.getDataBits();
			int actualParity =serialPort.getParity();
			
		    ctracer.debug("open","Serial port config: "+ " Actual Baud Rate is : " +actualbaud+ " Data bits is : "+actualDataBits+ " Parity is : "+actualParity);

		return connection;

	}

	/** 
	 * Closes the serial communication by closing the serial input and output
	 * streams and the serial port.
	 * @exception SerialCommException If an error occurs while closing the
	 * communication.
	 */
	public void close() throws SerialCommException {
		try {
			// Runs only after a numeric BaudRate setting, once open has the output stream. The 9600
			// request is sent at the current rate, the port is switched to 9600, and the request is
			// sent again, as in open. A wrong or missing reply is only logged, and closing goes on.
			if (!defaultBaud && outStream != null) {
				// Put the reader back to 9600 bds
				
				baudRate =9600;
				ctracer.debug("open", "Closing process- Set reader baud Rate back at :"+baudRate);
				write(Request_BAUD_9600);
				serialPort.setSerialPortParams(baudRate,8,1,0);
				write(Request_BAUD_9600);
				int receiveCount;
				// 40 bytes holds the 9-byte reply; readbuffer fails on any longer reply.
				byte[] rBuffer= new byte [40];
				receiveCount=readbuffer(rBuffer);
				boolean connection = false;
				if (receiveCount!=0) {
					for (int pos=0;pos < Baud_Already_SetStatus.length;pos++)
			         	if (rBuffer[pos]!=Baud_Already_SetStatus[pos]) {
			        		connection = false;
			        		break;
			         	} // if    
					    else { connection = true;
						} // else
					}
			     	if (!connection) {
			     		
			     		ctracer.debug("open", "Error to put the reader at 9600");
			     	} // if
			     	else { 
			     		ctracer.debug("open", "Reader Baud Rate returned at 9600");
			     	}
			
			}
			// Each resource is closed only if open got as far as obtaining it.
			if (inStream != null) {
				ctracer.debug("close", msg.getDebugString("closeinstreams_key"));
				inStream.close();
			}
			if (outStream != null) {
				ctracer.debug("close", msg.getDebugString("closeoutstreams_key"));
				outStream.close();
			}
			if (serialPort != null) {
				ctracer.debug("close", msg.getDebugString("closeserialport_key"));
				serialPort.close();
			}
		} catch (Exception e) {
			// A failure at any step skips the remaining ones and is reported with its message
			// only.
			throw new SerialCommException(e.getMessage());
		}

	}

	/**
	 * Reads a single byte from the input stream.
	 * @return The read data byte as an int.
	 * @exception SerialCommException If an error occurs while reading from
	 * the serial input stream.
	 */
	public int read() throws SerialCommException {
		try {
		   	// Before open, inStream is null and the failure comes back as SerialCommException.
		   	return inStream.read();

		} catch (Exception e) {
			throw new SerialCommException(e.getMessage());
		}

	}
	
	/** 
	 * Writes a data byte buffer to the serial output stream.
	 * @param buffer The byte buffer containing the data to be sent.
	 * @exception SerialCommException If an error occurs while writing to
	 * the serial output stream.
	 */
	public void write(byte[] buffer) throws SerialCommException {
		try {
			  outStream.write(buffer);
		} catch (Exception e) {
			throw new SerialCommException(e.getMessage());
		}

	}

	/** 
	 * Writes a data byte buffer to the serial output stream.
	 * @param buffer The byte buffer containing the data to be sent.
	 * @exception SerialCommException If an error occurs while writing to
	 * the serial output stream.
	 */
	public void write(byte[] buffer, int offset, int length) throws SerialCommException {
		try {
  			outStream.write(buffer, offset, length);

		} catch (Exception e) {
			throw new SerialCommException(e.getMessage());
		}

	}

	/**
	 * serialPort must already be open; otherwise the failure is wrapped in SerialCommException.
	 */
	public void setTimeOutValue(int timeoutvalue) throws SerialCommException {
		try {
			timeOutValue=timeoutvalue;
			serialPort.enableReceiveTimeout(timeoutvalue);

		} catch (Exception e) {
			throw new SerialCommException(e.getMessage());
		}

	}
	
	public int readbuffer(byte[] receivebuf) throws SerialCommException{
		int receiveChar,receiveCount=0;		
			byte[] tmpBuf =new byte[260];
			// The 5 ms deadline is checked only after a read returns -1. Each read can itself wait
			// up to the port receive timeout, so the real wait is longer.
			long stopTime = System.currentTimeMillis() + 5;
	
			try {
				while(true) {
		
					receiveChar = read();
					if  (receiveChar != -1) {
		   				// More than 260 bytes overruns tmpBuf; the error comes back as
		   				// SerialCommException.
		   				tmpBuf[receiveCount] = (byte)receiveChar;
		   				receiveCount++;
						
		   				}
					else {
						if (System.currentTimeMillis() > stopTime) {
			    			break;
			    		} // if
			    		}
					// Reading goes on only while bytes have arrived and the block is incomplete. A
					// first read of -1 therefore returns 0 at once, while a partial block ends on
					// the first -1 after the deadline.
					if (!( ((receiveChar != -1) && (receiveCount == 0)) || ((!isBlockComplete(tmpBuf, receiveCount)) && (receiveCount > 0) ) ) ){
			    		break;			
					}	
				} // While true		
			if (receiveCount == 0) {
					return receiveCount;
			}
			// receivebuf must hold receiveCount bytes.
			System.arraycopy(tmpBuf, 0, receivebuf, 0, receiveCount);
			return receiveCount;
			} catch (Exception e) {
		        throw new SerialCommException(e.toString());
		       } // catch

		    } //readbuffer
	
	 
	/**
	 * A block is complete when len equals 4 plus the length byte at index 2, read as 0 to 255. A
	 * length byte of 0x05 means 9 bytes; 0x85 means 4 + 5 + 128 = 137. Fewer than 4 bytes, or more
	 * than the expected count, never counts as complete.
	 */
	protected boolean isBlockComplete(byte[] rawBytes, int len) {
        boolean complete = false;
        int expectedLength = 4;
        if ((rawBytes != null) && (len >= 4) && (rawBytes.length >= 4)) {
            expectedLength += (rawBytes[2] & 0x7F) + ((rawBytes[2] & 0x80) == 0x80 ? 0x80 : 0x00);
            if (expectedLength == len) {
                complete = true;
            }
        }

        return complete;   
    }

} //END define Serial Communication class
