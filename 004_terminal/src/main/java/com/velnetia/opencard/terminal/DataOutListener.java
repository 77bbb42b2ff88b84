/*
 * Listener interface with one callback, dataOut, receiving a DataOutEvent.
 */
package com.velnetia.opencard.terminal;

import java.util.EventListener;

public interface DataOutListener extends EventListener
{
  public void dataOut(DataOutEvent event);
}
