/*
 * Reads frames made of a four-byte header, whose bytes 2 and 3 hold the data length, followed by
 * that many data bytes; a zero length yields null data.
 */
package com.velnetia.opencard.terminal;

class FrameDecoder
{
  static byte[] getData(byte[] frame)
  {
    int dataLength = getDataLength(frame);
    byte[] data = null;
    if (dataLength > 0) {
      data = new byte[dataLength];
      System.arraycopy(frame, 4, data, 0, data.length);
    }
    return data;
  }

  static int getDataLength(byte[] frame)
  {
    // Unsigned, high byte first: bytes 0x01 and 0x0D give 269.
    return (frame[2] & 0xFF) << 8 | frame[3] & 0xFF;
  }

  static byte[] getFrame(byte[] frame)
  {
    int len = getFrameLength(frame);
    byte[] tmpFrame = new byte[len];
    System.arraycopy(frame, 0, tmpFrame, 0, tmpFrame.length);
    return tmpFrame;
  }

  static int getFrameLength(byte[] frame)
  {
    return 4 + getDataLength(frame);
  }
}
