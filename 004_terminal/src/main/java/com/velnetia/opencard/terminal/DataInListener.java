package com.velnetia.opencard.terminal;

import java.util.EventListener;

public interface DataInListener extends EventListener
{
  /**
   * Called once for each DataInEvent delivered to this listener.
   */
  public abstract void dataIn(DataInEvent event);
}
