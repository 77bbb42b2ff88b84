// Stand-in for the OpenCard Framework class opencard.core.service.CardServiceScheduler, written from the project's callers.
package opencard.core.service;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.SlotChannel;

/** Holds the slot channel of one SmartCard for its card services. */
public class CardServiceScheduler {

    private final SlotChannel slotChannel;

    CardServiceScheduler(SlotChannel slotChannel) {
        this.slotChannel = slotChannel;
    }

    public SlotChannel getSlotChannel() {
        return slotChannel;
    }

    /** Resets the card and returns its new CardID. */
    public CardID reset(CardChannel channel, boolean warm) throws CardTerminalException {
        return slotChannel.reset();
    }
}
