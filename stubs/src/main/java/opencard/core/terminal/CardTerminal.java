// Stand-in for the OpenCard Framework class opencard.core.terminal.CardTerminal, written from the project's callers.
package opencard.core.terminal;

import java.util.Properties;
import java.util.Vector;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;

/**
 * A card reader with one or more slots. Subclasses report card insertion and removal with
 * cardInserted/cardRemoved; the framework reaches the card through SlotChannel.
 */
public abstract class CardTerminal {

    protected String name;
    protected String type;
    protected String address;
    /** The Slot objects, created by addSlots. */
    protected Vector slots = new Vector();

    protected CardTerminal(String name, String type, String address) {
        this.name = name;
        this.type = type;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** Creates the slots 0..n-1 (after those already there). */
    protected void addSlots(int n) {
        for (int i = 0; i < n; i++) {
            slots.addElement(new Slot(this, slots.size()));
        }
    }

    public Slot getSlot(int slotID) {
        return (Slot) slots.elementAt(slotID);
    }

    public int getSlots() {
        return slots.size();
    }

    /** Marks the slot as holding a card and tells every CTListener and waiting SmartCard.waitForCard. */
    protected void cardInserted(int slotID) {
        getSlot(slotID).setCardPresent(true);
        EventGenerator.getGenerator().fireCardInserted(new CardTerminalEvent(this, slotID));
    }

    /** Marks the slot as empty and tells every CTListener. */
    protected void cardRemoved(int slotID) {
        getSlot(slotID).setCardPresent(false);
        EventGenerator.getGenerator().fireCardRemoved(new CardTerminalEvent(this, slotID));
    }

    /** Called by the registry when the terminal is added. */
    public abstract void open() throws CardTerminalException;

    public abstract void close() throws CardTerminalException;

    public abstract boolean isCardPresent(int slotID) throws CardTerminalException;

    public abstract CardID getCardID(int slotID) throws CardTerminalException;

    protected abstract CardID internalReset(int slotID, int ms) throws CardTerminalException;

    protected abstract ResponseAPDU internalSendAPDU(int slotID, CommandAPDU capdu, int ms)
            throws CardTerminalException;

    /** Adds the terminal's features to features and returns it. */
    protected Properties internalFeatures(Properties features) {
        return features;
    }

    /** The terminal's features, as internalFeatures gives them. */
    public Properties features() {
        return internalFeatures(new Properties());
    }
}
