/*
 * Offers GSECardService as the only service class for any card: knows accepts every card ID,
 * getCardType reports one fixed type, and both class enumerations walk the same one-element array.
 */
package com.velnetia.opencard.service.gse;

import java.util.Enumeration;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.Tracer;

public class GSECardServiceFactory extends CardServiceFactory
{
  private Tracer itracer = new Tracer(this,GSECardServiceFactory.class);
  private static final Class[] knownServices = {
    GSECardService.class
  };

  protected Enumeration cardServiceClasses(CardID cid) {
    itracer.debug("cardServiceClasses", "card id is "+cid);
    // Each call returns a new enumeration whose counter starts at 0, so the list can be walked
    // again.
    return new Enumeration() {
      int ctr = 0;

      public boolean hasMoreElements() {
	return knownServices != null && ctr < knownServices.length;
      }

      public Object nextElement() {
	return knownServices[ctr++];
      }
    };
  }
  
  protected CardType getCardType(CardID cardid, CardServiceScheduler cmds) throws CardTerminalException {
    cardid.getHistoricals();
    // The type is fixed whatever the card ID or scheduler, so getClasses sees the same type for
    // every card.
    return new CardType(67);
  }
  
  protected Enumeration getClasses(CardType type) {
    return new Enumeration() {
      int ctr = 0;

      public boolean hasMoreElements() {
	return knownServices != null && ctr < knownServices.length;
      }

      public Object nextElement() {
	return knownServices[ctr++];
      }
    };
  }

  /**
   * Returning true lets this factory claim any card it is asked about.
   */
  public boolean knows(CardID cid) {
    return true;
  }
}
