/*
 * Caches card service instances per card terminal on top of the OCF factory.
 * getCardServiceInstance first searches CSallocatedSet for an entry with the same service class
 * and terminal, and only on a miss asks the superclass to create one, storing any non-null result.
 * The list is per factory instance. cardRemoved and the purge methods reset matching entries and
 * drop them from it, so the next request for that terminal builds a new service.
 */
package com.velnetia.opencard.service;

import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.util.Tracer;

/**
 * create / delete card service instances
 *
 */
public abstract class RadCardServiceFactory extends CardServiceFactory implements CTListener {

  private Tracer itracer = new Tracer(this, RadCardServiceFactory.class);

  /**
   * preexisting card service
   */
  protected static Vector services_ = new Vector();

  /**
   * list of card services allocated
   */
  public Vector CSallocatedSet = new Vector();

  /**
   * Receives a <code>cardInserted</code> event.
   *
   * @param event Details of the event.
   */
  public void cardInserted(CardTerminalEvent event) {
  }

  /**
   * Receives a <code>cardRemoved</code> event.
   *
   * @param event Details of the event.
   */
  public void cardRemoved(CardTerminalEvent event) {
    // The count logged is taken before the purge, so it includes the entries about to be removed.
    itracer.debug("cardRemoved", "search in "+CSallocatedSet.size()+" already created card service with card terminal name:"+event.getCardTerminal());
    // Every cached service created on the removed card's terminal is dropped, so a card inserted
    // later in the same reader never reuses a service bound to the old card.
    purgeCardServiceInstances(event.getCardTerminal());
  }

 /**
  * get card service instance already created
  */
  protected CardService getCardServiceInstance(Class serviceClass,
													CardType cardType,
													CardServiceScheduler scheduler,
													SmartCard smartCard,
													boolean releaseInvalidInstance)
	 throws CardServiceException {

	  // check for existing instance
	  opencard.core.terminal.CardTerminal ct = scheduler.getSlotChannel().getCardTerminal();

	   itracer.debug("getCardServiceInstance", "search in "+CSallocatedSet.size()+" already created card services with criteria:"+serviceClass+","+ct);

	  // Linear scan that returns the first match; a cached hit ignores cardType, smartCard and
	  // releaseInvalidInstance.
	  for (int i =0;i<CSallocatedSet.size();i++) {
	      CardServiceAllocatedElement el =(CardServiceAllocatedElement) CSallocatedSet.elementAt(i);
	      itracer.debug("Look in CSallocated array if the CS requested exist", "Element of CSAllocated array ="+ el.getCardService().getClass().getName()+"  CardTerminal="+el.getCardTerminal());
	      // Exact class equality, so a cached subclass instance does not satisfy a request for its
	      // superclass.
	      if (serviceClass == el.getCardService().getClass()) {
	        // Terminals are compared by reference, not by equals.
	        if (ct == el.getCardTerminal()) {
	          itracer.debug("getCardServiceInstance", "...found:"+el);
	          return el.getCardService();
		    }
	      }
	  }
	  // Cache miss: creation is delegated to the OCF factory logic.
	  itracer.debug("getCardServiceInstance", "Card Service not existing yet. Invoke GetCardServiceInstance of OCF");
     // create new card service instance
     CardService service = super.getCardServiceInstance(serviceClass,
													cardType,
													scheduler,
													smartCard,
													releaseInvalidInstance);
     // store on preexisting list
     if (service==null)
	 	itracer.debug("getCardServiceInstance", "New CardService returned by ocf is null.");
	 else
        itracer.debug("getCardServiceInstance", "New CardService returned by OCF is not null");

     // Only non-null services are stored, which lets every scan call getCardService().getClass()
     // without a null check.
     if(service!=null) {
        CSallocatedSet.addElement(new CardServiceAllocatedElement(ct, service));
	    itracer.debug("getCardServiceInstance", "CardService stored in array of CS allocated ="+  ((CardServiceAllocatedElement) CSallocatedSet.lastElement()).getCardService().getClass().getName());
     }
	 return service;
  }

  /**
   * purge all card service instances
   */
  public void purgeAllCardServiceInstances() {
    itracer.debug("purgeAllCardServiceInstances", CSallocatedSet.size()+" card services cleared");
    // reset each element first, then clear the list
    CardServiceAllocatedElement el;
    // Each element is reset before the list is cleared, so code still holding an element
    // afterwards sees null service and terminal.
    for (int i=0;i<CSallocatedSet.size();i++) {
      el=(CardServiceAllocatedElement ) CSallocatedSet.elementAt(i);
      el.reset();
    }
    CSallocatedSet.removeAllElements();
  }

  /**
   * purge card service instances of given class
   */
  public void purgeCardServiceInstances(Class serviceClass) {
    CardServiceAllocatedElement el;
    for (int i=0;i<CSallocatedSet.size();i++) {
      el=(CardServiceAllocatedElement ) CSallocatedSet.elementAt(i);
	  if (el.getCardService().getClass()==serviceClass) {
        itracer.debug("purgeCardServiceInstances", "purge "+i+" element:"+el);
	  	el.reset();
	  	// Removing shifts later elements left; for [A,B,C] with B matching at i=1, C moves to
	  	// index 1, and i-- followed by i++ re-examines index 1 instead of skipping C.
	  	CSallocatedSet.removeElementAt(i);
	  	i--;
	  }
    }
  }

  /**
   * purge card service instances of given card terminal.
   * @param ct card terminal
   */
  public void purgeCardServiceInstances(CardTerminal ct) {
    CardServiceAllocatedElement el;
    for (int i=0;i<CSallocatedSet.size();i++) {
      el=(CardServiceAllocatedElement ) CSallocatedSet.elementAt(i);
	  // Reference comparison, matching how entries were keyed in getCardServiceInstance.
	  if (el.getCardTerminal()==ct) {
        itracer.debug("purgeCardServiceInstances", "purge "+i+" element:"+el);
	  	el.reset();
	  	CSallocatedSet.removeElementAt(i);
	  	i--;
	  }
    }
  }
}
