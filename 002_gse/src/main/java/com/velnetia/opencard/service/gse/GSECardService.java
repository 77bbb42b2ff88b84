package com.velnetia.opencard.service.gse;

import com.velnetia.opencard.terminal.GSECardTerminal;
import com.velnetia.opencard.terminal.SocketJC21CardTerminal;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import opencard.core.service.CardServiceInvalidParameterException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.core.util.Tracer;
import opencard.opt.applet.AppletID;
import opencard.opt.util.PassThruCardService;

/**
 * The <code>GSECardService</code> is a specific OpenCard offering specific
 * method for JavaCard applet loading and installation. Such services are
 * available when the <code>GSECardService</code> is used in conjunction with a
 * {@link GSECardTerminal}.
 */

public class GSECardService extends PassThruCardService
{
  /** 
   * The system Applet Name used by this CardService. 
   */
  private static byte[] systemAppletAID = "SYSTEM_A".getBytes();
  
  /**
   * One tracer is shared by all instances of this service.
   */
  private static Tracer trace = new Tracer(
					   GSECardService.class);
  
  /**
   * Get the card type.<br>
   * This method is specific to the simulator.
   * 
   * @return the type of the card in the card slot.
   */
  public byte[] getCardType() throws CardTerminalException 
  {
    return getSimulatorTerminal().getCardType();
  }
  
  /**
   * Opens a channel only if none is held and releases it before returning, so the terminal is
   * returned with no channel held by this call. A terminal that is not a GSECardTerminal raises an
   * unchecked exception, which callers do not wrap.
   */
  private GSECardTerminal getSimulatorTerminal() 
  {
    boolean releaseChannel = false;
    try {
      if (getCardChannel()==null) {
	allocateCardChannel();
	releaseChannel = true;
      }
      
      CardTerminal t = getCardChannel().getCardTerminal();
      if (!(t instanceof GSECardTerminal)) {
	throw new CardServiceInvalidParameterException(
		      "GSECardService can only be used with GSECardTerminal");
      }
      return (GSECardTerminal)t;
    } finally {
      if (releaseChannel)
	releaseCardChannel();
    }
  }

  /**
   * Install the indicated applet onto Card.<br>
   * The operation is split into three phases : <br>
   *   - SELECT SYSTEM APPLET<br>
   *   - LOAD APPLET<br>
   *   - INSTALL APPLET<br>
   * 
   * @param aid the applet Id.
   * @param installParams the install parameters. 
   * @return the returned APDU when internalizing the applet.
   */

  public ResponseAPDU installApplet(AppletID aid, byte[] installParams) throws CardTerminalException 
  {
    ResponseAPDU apdu = null;
    boolean releaseChannel = false;
    try {
      if (getCardChannel()==null) {
	allocateCardChannel();
	releaseChannel = true;
      }
      
      // A null aid or null installParams causes a NullPointerException before anything is sent.
      byte[] data = aid.getBytes();
      
      // Select System APPLET AID. 
      byte[] apdu1 = new byte[4+1+systemAppletAID.length];
      // SELECT by name (CLA 00, INS A4, P1 04, P2 00), with Lc set to the system AID length, which
      // is 8 for "SYSTEM_A".
      byte[] header1 = new byte[] { 
	(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00
      };
      
      System.arraycopy(header1,0,apdu1,0,header1.length);
      apdu1[header1.length] = (byte)systemAppletAID.length;
      System.arraycopy(systemAppletAID,0,apdu1,header1.length+1,systemAppletAID.length);
      
      apdu = getCardChannel().sendCommandAPDU(new CommandAPDU(apdu1));
      
      // Any status other than 9000 stops the install before LOAD, and the SELECT response is
      // returned.
      if ((apdu.sw1()&0xff)!=0x90 || (apdu.sw2()&0xff)!=0x00) {
	return apdu;
      }
      // Load Applet. 
      
      byte[] apdu2 = new byte[4+1+data.length];
      apdu2[0] = (byte)0x80;
      apdu2[1] = (byte)0xF0;
      apdu2[2] = (byte)0x00;
      apdu2[3] = (byte)0x00;
      // Lc is a single byte, so the AID must be at most 255 bytes long.
      apdu2[4] = (byte)data.length;
      System.arraycopy(data,0,apdu2,5,data.length);
      apdu = getCardChannel().sendCommandAPDU(new CommandAPDU(apdu2));
      
      // If LOAD fails, INSTALL is not sent.
      if ((apdu.sw1()&0xff)!=0x90 || (apdu.sw2()&0xff)!=0x00) {
	return apdu;
      }
      
      // Install Applet.
      byte[] apdu3;
      // With empty install parameters, only the 4-byte header is sent, with no Lc byte.
      if (installParams.length==0) {
	apdu3 = new byte[4+0];
      } else {
	apdu3 = new byte[4+1+installParams.length];
	apdu3[4] = (byte)installParams.length;
	System.arraycopy(installParams,0,apdu3,5,installParams.length);
      }
      apdu3[0] = (byte)0x80;
      apdu3[1] = (byte)0xF0;
      apdu3[2] = (byte)0x00;
      // LOAD and INSTALL share INS F0 and are told apart by P2: 00 for load, 01 for install.
      apdu3[3] = (byte)0x01;
      apdu = getCardChannel().sendCommandAPDU(new CommandAPDU(apdu3));
      
      trace.info("GSECardService.installApplet",HexString.hexify(apdu.getBytes()));
      return apdu;
    } finally {
      if (releaseChannel)
	releaseCardChannel();
    }
  }
  
  /**
   * Load a standard Java Card Applet into Card.<br>
   * The data is sent in blocks of at most 255 bytes.<br>
   * 
   * @param aInputStream the input stream where cap file is copied.
   * @return the returned APDU when internalizing the applet.
   */

  public ResponseAPDU loadPackage(InputStream aInputStream) 
    throws CardTerminalException, GSECardServiceException 
  {
    trace.info("GSECardService.loadPackage", "JavaCard load package in progress...");
    BufferedInputStream iStream = null;
    byte[] data = null;
    ResponseAPDU response = null;
    boolean releaseChannel = false;
    try {
      iStream = new BufferedInputStream(aInputStream);
      // Read the package data into a byte array, up to the end of the stream.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try{
	for (int b = iStream.read(); b != -1; b = iStream.read()) bytes.write(b);
      } catch(IOException ioex) {
	throw new CardTerminalException("cannot convert \"GSEPackageObject\" to SAPData");
      }
      data = bytes.toByteArray();
      int length = data.length;
      
      if (getCardChannel()==null) {
	releaseChannel = true;
	allocateCardChannel();
      }
      // Generate the APDU to send.
      int dataRealCount = 255;
      // The block count is length/255 rounded up. For 600 bytes this gives 3 blocks. An empty
      // stream sends nothing and returns null.
      int dataCount = ( (length/255) + 
			       (((length%255)==0) ? 0 : 1) );
      // The 5 header bytes plus at most 255 data bytes. Each command uses only its first
      // dataRealCount+5 bytes.
      byte[] apdu = new byte[260];
      apdu[0] = (byte) 0x80; // CLA 
      apdu[1] = (byte) 0xA1; // INS
      // P1 carries the total block count and P2 the zero-based block index.
      apdu[2] = (byte) dataCount; // P1
      
      for (int kk=0; kk<dataCount; kk++) {
	apdu[3] = (byte)kk; // P2
	if (kk==dataCount-1) {
	  // Only the last block may be short. For 600 bytes it is 600-2*255 = 90.
	  dataRealCount = length-kk*255;
	}
	// A full block of 255 is written as 0xFF.
	apdu[4] = (byte)dataRealCount;
	System.arraycopy(data,kk*255,
			 apdu,5,dataRealCount);
	response = getCardChannel().sendCommandAPDU(new CommandAPDU(apdu,dataRealCount+5));
	trace.info("GSECardService.loadPackage",HexString.hexify(response.getBytes()));
	// The first non-9000 status ends the load, and later blocks are not sent.
	if (response.sw()!=0x9000) return response;
      }
      return response;
    } catch (IOException ioex) {
      throw new GSECardServiceException(
					"IOException occured during stream manipulation : "+ioex.getMessage());
    } finally {
      if (releaseChannel)
	releaseCardChannel();
    }
  }
  
  /** 
   * Reset the card.
   *
   *@return the ATR return by the card. 
   */
  public byte[] resetCard() throws CardTerminalException 
  {
    // This fails with a ClassCastException when the terminal is a GSECardTerminal but not a
    // SocketJC21CardTerminal.
    return ((SocketJC21CardTerminal)getSimulatorTerminal()).reset(0,-1).getATR();
  }
  
  /**
   * Restore the state of the card from the given stream. 
   * 
   * @param aIStream is the stream where the context is read from. Cannot be null.
   * @exception GSECardServiceException thrown when an error occurs while restoring Context.
   */
  public void restoreContext(InputStream aIStream)
    throws GSECardServiceException 
  {      
    trace.info("GSECardService.restoreContext", "Restore Context in progress...");
    try {
      
      trace.debug("GSECardService.restoreContext","Enter the GSE CardService for restoring context command.");
      
      // The stream is copied into memory, up to its end, before it is handed to the terminal. A
      // null stream causes a NullPointerException.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for (int n = aIStream.read(buf); n != -1; n = aIStream.read(buf)) bytes.write(buf,0,n);
      ByteArrayInputStream bis = new ByteArrayInputStream(bytes.toByteArray());
      getSimulatorTerminal().restoreContext(bis);
      bis.close();
    }catch (FileNotFoundException e) {
      trace.error("GSECardService.restoreContext","Exception occured during restoring Context. ERROR : "+e.getMessage());
      throw new GSECardServiceException(e.getMessage());
    }catch (IOException e) {
    trace.error("GSECardService.restoreContext","Exception occured during restoring Context. ERROR : "+e.getMessage());
    	throw new GSECardServiceException(e.getMessage());
    }
  }
  
  /**
   * Save the state of the card into the given stream. 
   * 
   * @param aOStream is the stream where the context is written.
   * @exception GSECardServiceException thrown when an error occurs while saving Context.
   */
  public void saveContext(OutputStream aOStream)
    throws GSECardServiceException
  {           
    trace.info("GSECardService.saveContext", "Save Context in progress...");
    trace.debug("GSECardService.saveContext","Enter the GSE CardService for saving context command.");    
    try{
      getSimulatorTerminal().saveContext(aOStream);
    }catch (CardTerminalException e) {
      trace.error("GSECardService.saveContext","Exception occured during execution by simulator terminal. ERROR :"+e.getMessage());
      throw new GSECardServiceException(e.getMessage());
    }
  }
  
  /**
   * Select the indicated applet on Card.
   * 
   * @param aid the applet Id.
   * 
   * @return the applet response in an APDU.
   */
  
  public ResponseAPDU selectApplet(AppletID aid) throws CardTerminalException 
  {
    trace.info("GSECardService.selectApplet", "Select Applet in progress...");
    ResponseAPDU rapdu = null;
    boolean releaseChannel = false;
    try {
      if (getCardChannel()==null) {
	allocateCardChannel();
	releaseChannel = true;
      }
      
      byte[] data = aid.getBytes();
      byte[] apdu = new byte[4+1+data.length];
      apdu[0] = (byte)0x00;
      apdu[1] = (byte)0xA4;
      apdu[2] = (byte)0x04;
      apdu[3] = (byte)0x00;
      // Lc is one byte. No Le byte is appended.
      apdu[4] = (byte)data.length;
      System.arraycopy(data,0,apdu,5,data.length);
      rapdu = getCardChannel().sendCommandAPDU(new CommandAPDU(apdu));
      
      trace.info("GSECardService.selectApplet",HexString.hexify(rapdu.getBytes()));
      return rapdu;
    } finally {
      if (releaseChannel)
	releaseCardChannel();
    }
  }  
}
