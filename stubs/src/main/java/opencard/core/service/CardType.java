// Stand-in for the OpenCard Framework class opencard.core.service.CardType, written from the project's callers.
package opencard.core.service;

/** A card type number found by a CardServiceFactory. */
public class CardType {

    private final int type;

    public CardType(int type) {
        this.type = type;
    }
}
