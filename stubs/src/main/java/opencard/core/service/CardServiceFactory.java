// Stand-in for the OpenCard Framework class opencard.core.service.CardServiceFactory, written from the project's callers.
package opencard.core.service;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

/** Offers card service classes for the cards it knows; named in the OpenCard.services property. */
public abstract class CardServiceFactory {

    protected CardServiceFactory() {
    }

    /** The type of the card, as this factory sees it. */
    protected abstract CardType getCardType(CardID cid, CardServiceScheduler scheduler)
            throws CardTerminalException;

    /** The CardService classes offered for the card type. */
    protected abstract Enumeration getClasses(CardType type);

    /** Creates clazz with its no-argument constructor and initialises it. */
    protected CardService getCardServiceInstance(Class clazz, CardType type, CardServiceScheduler scheduler,
            SmartCard card, boolean block) throws CardServiceException {
        CardService service;
        try {
            Constructor<?> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            service = (CardService) ctor.newInstance();
        } catch (InvocationTargetException e) {
            throw new CardServiceException("cannot create " + clazz.getName() + ": " + e.getCause());
        } catch (Exception e) {
            throw new CardServiceException("cannot create " + clazz.getName() + ": " + e);
        }
        service.initialize(scheduler, card, block);
        return service;
    }
}
