// Stand-in for the OpenCard Framework class opencard.core.service.CardChannel, written from the project's callers.
package opencard.core.service;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/** A card service's channel to the card, sending through the slot channel. */
public class CardChannel {

    private final SlotChannel slotChannel;

    CardChannel(SlotChannel slotChannel) {
        this.slotChannel = slotChannel;
    }

    public CardTerminal getCardTerminal() {
        return slotChannel.getCardTerminal();
    }

    public ResponseAPDU sendCommandAPDU(CommandAPDU capdu) throws CardTerminalException {
        return slotChannel.sendAPDU(capdu);
    }
}
