// Stand-in for the OpenCard Framework class opencard.core.event.CardTerminalEvent, written from the project's callers.
package opencard.core.event;

import java.util.EventObject;

import opencard.core.terminal.CardTerminal;

/** A card insertion or removal in one slot of a terminal. */
public class CardTerminalEvent extends EventObject {

    private final int slotID;

    public CardTerminalEvent(CardTerminal terminal, int slotID) {
        super(terminal);
        this.slotID = slotID;
    }

    public CardTerminal getCardTerminal() {
        return (CardTerminal) getSource();
    }

    public int getSlotID() {
        return slotID;
    }
}
