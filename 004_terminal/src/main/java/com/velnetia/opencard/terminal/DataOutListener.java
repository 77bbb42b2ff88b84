package com.velnetia.opencard.terminal;

import java.util.EventListener;

public interface DataOutListener extends EventListener
{
  /**
   * Called once for each DataOutEvent delivered to this listener.
   */
  public abstract void dataOut(DataOutEvent event);
}
