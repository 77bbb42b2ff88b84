// Stand-in for the OpenCard Framework class opencard.opt.util.PassThruCardServiceFactory, written from the project's callers.
package opencard.opt.util;

import java.util.Collections;
import java.util.Enumeration;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;

/** Offers PassThruCardService for any card. */
public class PassThruCardServiceFactory extends CardServiceFactory {

    public PassThruCardServiceFactory() {
    }

    protected CardType getCardType(CardID cid, CardServiceScheduler scheduler) {
        return new CardType(0);
    }

    protected Enumeration getClasses(CardType type) {
        return Collections.enumeration(Collections.singletonList(PassThruCardService.class));
    }
}
