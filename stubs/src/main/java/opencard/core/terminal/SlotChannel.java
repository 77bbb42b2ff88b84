// Stand-in for the OpenCard Framework class opencard.core.terminal.SlotChannel, written from the project's callers.
package opencard.core.terminal;

/** The framework's path to one slot of a terminal. */
public class SlotChannel {

    private final CardTerminal terminal;
    private final int slotID;

    public SlotChannel(CardTerminal terminal, int slotID) {
        this.terminal = terminal;
        this.slotID = slotID;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    public int getSlotNumber() {
        return slotID;
    }

    /** Resets the card in the slot and returns its new CardID. */
    public CardID reset() throws CardTerminalException {
        return terminal.internalReset(slotID, -1);
    }

    /** Sends a command to the card in the slot. */
    public ResponseAPDU sendAPDU(CommandAPDU capdu) throws CardTerminalException {
        return terminal.internalSendAPDU(slotID, capdu, -1);
    }
}
