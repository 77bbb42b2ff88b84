// Stand-in for the OpenCard Framework class opencard.core.service.CardService, written from the project's callers.
package opencard.core.service;

/** Base of the card services; created and initialised by a CardServiceFactory. */
public abstract class CardService {

    private CardServiceScheduler cardServiceScheduler;
    private CardChannel channel;

    protected CardService() {
    }

    /** Called once after creation. */
    protected void initialize(CardServiceScheduler scheduler, SmartCard card, boolean blocking)
            throws CardServiceException {
        this.cardServiceScheduler = scheduler;
    }

    protected CardServiceScheduler getCardServiceScheduler() {
        return cardServiceScheduler;
    }

    /** Gives this service a channel to its card (kept if it already holds one). */
    protected void allocateCardChannel() {
        if (channel == null) {
            channel = new CardChannel(cardServiceScheduler.getSlotChannel());
        }
    }

    /** The channel this service holds, or null. */
    protected CardChannel getCardChannel() {
        return channel;
    }

    /** Gives the channel up; nothing happens when none is held. */
    protected void releaseCardChannel() {
        channel = null;
    }
}
