/*
 * Listener interface with one callback, dataIn, receiving a DataInEvent.
 */
package com.velnetia.opencard.terminal;

import java.util.EventListener;

public interface DataInListener extends EventListener
{
  public void dataIn(DataInEvent event);
}
