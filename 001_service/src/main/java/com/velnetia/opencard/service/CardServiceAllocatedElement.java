package com.velnetia.opencard.service;

import com.velnetia.util.trace.Tracer;

import opencard.core.service.CardService;
import opencard.core.terminal.CardTerminal;

/**
 * CardServiceAllocatedElement is an element stored on the array of CardService allocated.
 * This element group together a card service and the terminal on which it has been created.
 *
 */
public class CardServiceAllocatedElement {

  /**
   * Both fields are set by the constructor and cleared only by reset(). The factory removes an
   * element right after resetting it, so a listed element always holds its service and terminal.
   */
  protected CardTerminal cardTerminal = null;
  protected CardService cardService = null;

  protected Tracer itracer = new Tracer(CardServiceAllocatedElement.class);
  
  /**
   * Create an instance
   * @param cardTerminal terminal on which the card service has been created
   * @param cardService card service
   */
  public CardServiceAllocatedElement(CardTerminal cardTerminal, CardService cardService) {
  super();
    this.cardService = cardService;
    this.cardTerminal = cardTerminal;
    itracer.debug("CARDSERVICE ALLOCATED ELEMENT", 
                  "a new card service "+cardService+"is created and memorize on the terminal "+cardTerminal);
  }
    
  /**
   * Get the card service stored on the allocated element.
   * @return card service
   */
  public CardService getCardService() {
    return cardService;
  }
  /**
   * Get the card terminal stored on the allocated element.
   * @return card terminal
   */
  public CardTerminal getCardTerminal() {
    return cardTerminal;
  }

  /**
   * Clear the instance
   */
  void reset() {
    // Package-private so that only the factory can clear an element, which it does just before
    // dropping it from its list.
    cardTerminal = null;
    cardService = null;
  }

  /**
   * Create a String from the object
   * @return The equivalent string
   */
  public String toString() {
    return "CardServiceAllocatedElement: card service name="+cardService+",card terminal="+cardTerminal;
  }
}
