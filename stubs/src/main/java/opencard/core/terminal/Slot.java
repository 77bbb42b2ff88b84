// Stand-in for the OpenCard Framework class opencard.core.terminal.Slot, written from the project's callers.
package opencard.core.terminal;

/** A card slot of a terminal; remembers whether a card was reported inserted. */
public class Slot {

    private final CardTerminal terminal;
    private final int slotID;
    private volatile boolean cardPresent;

    Slot(CardTerminal terminal, int slotID) {
        this.terminal = terminal;
        this.slotID = slotID;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    public int getSlotID() {
        return slotID;
    }

    /** True between the terminal's cardInserted and cardRemoved for this slot. */
    public boolean isCardPresent() {
        return cardPresent;
    }

    void setCardPresent(boolean present) {
        cardPresent = present;
    }
}
