/*
 * Builds request frames for the terminal socket: byte 0 holds the command code, byte 1 the host
 * id, bytes 2 and 3 the data length high byte first, then the data, the same layout FrameDecoder
 * reads. Each create method other than createFrame passes HOST_CARD0 and one command constant to
 * createFrame. ATR frames carry a four-byte timeout, APDU, init, download and restore frames carry
 * caller bytes, and the rest carry no data.
 */
package com.velnetia.opencard.terminal;

import opencard.core.util.HexString;

/**
 * <P>
 * The Factory to generate different frames used in the socket
 * communication protoco. </P>
 *
*/


class ProtocolFrameFactory 
{
	
	
	//
  // The host address
  //
  private final static int HOST_READER0         = 0x12;
  /**
   * Host byte written into every request built here.
   */
  private final static int HOST_CARD0           = 0x21;
  
  //
  // Commands for the communications protocol
  //
  
  private final static int ATR_REQUEST                      = 0;
  private final static int APDU_REQUEST                     = 1;
  private final static int STATUS_REQUEST                   = 2;
  private final static int ERROR_MESSAGE_REQUEST            = 3;
  private final static int TERMINAL_INFO_REQUEST            = 4;
  private final static int INIT_DATA_REQUEST                = 5;
  private final static int DOWNLOADPACKAGE_REQUEST          = 6;
  private final static int SAVE_CONTEXT_REQUEST             = 7;
  private final static int RESTORE_CONTEXT_REQUEST          = 8;
  
  private final static int GET_CARD_TYPE_REQUEST            = 9;

  /**
   * A 5-byte APDU yields a 9-byte frame starting 01 21 00 05.
   */
  static byte[] createAPDUFrame(byte[] apdu)
  {
    return createFrame(APDU_REQUEST, HOST_CARD0, apdu, 0, apdu.length);
  }

  /**
   * Negative timeouts become zero; the header always announces four data bytes.
   */
  static byte[] createATRFrame(int seconds)
  {
    if (seconds < 0) {
      seconds = 0;
    }
    byte[] data = HexString.parseHexString(HexString.hexify(seconds));
    return createFrame(ATR_REQUEST, HOST_CARD0, data, 0, 4);
  }

  static byte[] createDownloadPackageFrame(byte[] data)
  {
    return createFrame(DOWNLOADPACKAGE_REQUEST, HOST_CARD0, data, 0, data.length);
  }

  static byte[] createErrorFrame()
  {
    return createFrame(ERROR_MESSAGE_REQUEST, HOST_CARD0, null, 0, 0);
  }

  /**
   * The length is split high and low: dataLen 269 gives bytes 0x01 and 0x0D, and above 65535 the
   * high bits are lost.
   */
  protected static byte[] createFrame(int command, int hostId, byte[] data, int offset, int dataLen)
  {
    byte[] frame = new byte[4 + dataLen];
    frame[0] = (byte)command;
    frame[1] = (byte)hostId;
    frame[2] = (byte)(dataLen / 256);
    frame[3] = (byte)(dataLen % 256);
    // Zero-length requests skip the copy, so null data is allowed; otherwise data.length bytes are
    // copied from offset, and every caller passes offset 0.
    if (dataLen > 0) {
      System.arraycopy(data, offset, frame, 4, data.length);
    }
    return frame;
  }
  
  static byte[] createGetCardTypeFrame()
  {
    return createFrame(GET_CARD_TYPE_REQUEST, HOST_CARD0, null, 0, 0);
  }

  static byte[] createInitDataFrame(byte[] data)
  {
    return createFrame(INIT_DATA_REQUEST, HOST_CARD0, data, 0, data.length);
  }

	static byte[] createRestoreContextFrame(byte[] data)
  {
    return createFrame(RESTORE_CONTEXT_REQUEST, HOST_CARD0, data, 0, data.length);
  }
  /**
   * Empty request; GSECardTerminal reads the saved context from the response data.
   */
  static byte[] createSaveContextFrame()
  {
    return createFrame(SAVE_CONTEXT_REQUEST, HOST_CARD0, null, 0, 0);
  }
  
  static byte[] createStatusFrame()
  {
    return createFrame(STATUS_REQUEST, HOST_CARD0, null, 0, 0);
  }

  static byte[] createTerminalInfoFrame()
  {
    return createFrame(TERMINAL_INFO_REQUEST, HOST_CARD0, null, 0, 0);
  }

  /**
   * Sample b is itself shaped as an APDU frame (command 1, host 0x21, length 13), so these frames
   * nest it under a second header.
   */
  public static void main(String[] args)
  {
    System.out.println(HexString.hexify(createATRFrame(0)));
    System.out.println(HexString.hexify(createATRFrame(8)));
    byte[] b = { 0x01, 0x21, 0x00, 0x0D, 0x00, (byte)0xA4, 0x04, 0x00, 0x07, (byte)0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00 };
    System.out.println(HexString.hexify(createAPDUFrame(b)));
    System.out.println(HexString.hexify(createStatusFrame()));
    System.out.println(HexString.hexify(createErrorFrame()));
    System.out.println(HexString.hexify(createTerminalInfoFrame()));
    System.out.println(HexString.hexify(createInitDataFrame(b)));
    System.out.println(HexString.hexify(createDownloadPackageFrame(b)));
  }
}
