/*
 * Event carrying a byte array from its source, returned exactly as stored.
 */
package com.velnetia.opencard.terminal;

import java.util.EventObject;

public class DataInEvent extends EventObject
{
	private byte[] data;

  public DataInEvent(Object source, byte[] data)
  {
    super(source);
    this.data = data;
  }

  public byte[] getData()
  {
    return data;
  }
}
