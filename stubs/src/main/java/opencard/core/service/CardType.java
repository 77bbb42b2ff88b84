// Stand-in for the OpenCard Framework class opencard.core.service.CardType, written from the project's callers.
package opencard.core.service;

/** A card type number found by a CardServiceFactory. */
public class CardType {

    public CardType(int type) {
    }
}
