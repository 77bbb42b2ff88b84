package com.velnetia.opencard.service.op.vop;

import com.velnetia.opencard.service.RadCardServiceFactory;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.Tracer;

public abstract class CardServiceVOPFactoryCore extends RadCardServiceFactory implements CTListener
{
   /***************************************************************************
    * Constructor
    **************************************************************************/
   public CardServiceVOPFactoryCore() 
   {
      ctracer.debug( "<init>" , "initializing" );

      // Tell the event generator to send us card events
      EventGenerator.getGenerator().addCTListener(this);
   }

   /*
    * This method returns the list of possible card services classes for a
    * given card ID.
    *
    * This implementation always returns the registered service classes
    *
    * @param cardid a card ID
    * @return the classes (<CODE>Class</CODE> objects) the specified card
    *         has a service for
    */
   protected Enumeration cardServiceClasses( CardID cardid ) 
   {
      return services_.elements();
   }

   protected CardType getCardType( CardID a_cardid, CardServiceScheduler a_css ) 
      throws CardTerminalException 
   {
      a_cardid.getHistoricals();
      return (new CardType(67));
   }

   protected Enumeration getClasses(CardType cardtype) 
   {
      return services_.elements();
   }

   /**
    * Test if this card is supported by this factory.
    *
    * @param cardid a card ID
    * @return <CODE>true</CODE> if the card ID is supported by this factory; <CODE>false</CODE> otherwise
    */ 
   public boolean knows( CardID cardid ) 
   {
      return true;
   }


   protected static Vector services_ = new Vector();

   private Tracer itracer = new Tracer(this, CardServiceVOPFactoryCore.class);
   private static Tracer ctracer = new Tracer(CardServiceVOPFactoryCore.class);

}
