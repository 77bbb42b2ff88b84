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
   * The literal 33 used as hostId in every create method below equals this value.
   */
  private final static int HOST_CARD0           = 0x21;
  
  //
  // Commands for the communications protocol
  //
  
  private final static int ATR_REQUEST                      = 0;
  /**
   * The command literals passed to createFrame below match these constants, for example 1 in
   * createAPDUFrame and 0 in createATRFrame.
   */
  private final static int APDU_REQUEST                     = 1;
  private final static int STATUS_REQUEST                   = 2;
  private final static int ERROR_MESSAGE_REQUEST            = 3;
  private final static int TERMINAL_INFO_REQUEST            = 4;
  private final static int INIT_DATA_REQUEST                = 5;
  private final static int DOWNLOADPACKAGE_REQUEST          = 6;
  private final static int SAVE_CONTEXT_REQUEST             = 7;
  private final static int RESTORE_CONTEXT_REQUEST          = 8;
  
  private final static int GET_CARD_TYPE_REQUEST            = 9;

  static byte[] createAPDUFrame(byte[] apdu)
  {
    return createFrame(1, 33, apdu, 0, apdu.length);
  }

  static byte[] createATRFrame(int seconds)
  {
    // Negative timeouts are clamped to 0, so the ATR request never carries a negative value.
    if (seconds < 0) {
      seconds = 0;
    }
    byte[] data = HexString.parseHexString(HexString.hexify(seconds));
    // The ATR request always declares four data bytes.
    return createFrame(0, 33, data, 0, 4);
  }

  static byte[] createDownloadPackageFrame(byte[] data)
  {
    return createFrame(6, 33, data, 0, data.length);
  }

  static byte[] createErrorFrame()
  {
    return createFrame(3, 33, null, 0, 0);
  }

  /**
   * The data length is split into a high byte and a low byte, so 300 gives 0x01, 0x2C. Only
   * lengths 0..65535 fit the header. With dataLen 0 the data argument is never read, so it may be
   * null.
   */
  protected static byte[] createFrame(int command, int hostId, byte[] data, int offset, int dataLen)
  {
    byte[] frame = new byte[4 + dataLen];
    frame[0] = (byte)command;
    frame[1] = (byte)hostId;
    frame[2] = (byte)(dataLen / 256);
    frame[3] = (byte)(dataLen % 256);
    if (dataLen > 0) {
      System.arraycopy(data, offset, frame, 4, data.length);
    }
    return frame;
  }
  
  static byte[] createGetCardTypeFrame()
  {
    return createFrame(9, 33, null, 0, 0);
  }

  static byte[] createInitDataFrame(byte[] data)
  {
    return createFrame(5, 33, data, 0, data.length);
  }

	static byte[] createRestoreContextFrame(byte[] data)
  {
    return createFrame(8, 33, data, 0, data.length);
  }
  static byte[] createSaveContextFrame()
  {
    return createFrame(7, 33, null, 0, 0);
  }
  
  static byte[] createStatusFrame()
  {
    return createFrame(2, 33, null, 0, 0);
  }

  static byte[] createTerminalInfoFrame()
  {
    return createFrame(4, 33, null, 0, 0);
  }

  /**
   * Prints sample frames as hex to standard output.
   */
  public static void main(String[] args)
  {
    System.out.println(HexString.hexify(createATRFrame(0)));
    System.out.println(HexString.hexify(createATRFrame(8)));
    byte[] b = { 1, 33, 0, 13, 0, -92, 4, 0, 7, -96, 0, 0, 0, 3, 0, 0, 0 };
    System.out.println(HexString.hexify(createAPDUFrame(b)));
    System.out.println(HexString.hexify(createStatusFrame()));
    System.out.println(HexString.hexify(createErrorFrame()));
    System.out.println(HexString.hexify(createTerminalInfoFrame()));
    System.out.println(HexString.hexify(createInitDataFrame(b)));
    System.out.println(HexString.hexify(createDownloadPackageFrame(b)));
  }
}
