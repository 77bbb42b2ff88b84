// Stand-in for the OpenCard Framework class opencard.core.terminal.CardID, written from the project's callers.
package opencard.core.terminal;

import opencard.core.util.HexString;

/** Identifies a card in a slot by its answer to reset (ATR). */
public class CardID {

    private final CardTerminal terminal;
    private final int slotID;
    private final byte[] atr;

    public CardID(CardTerminal terminal, int slotID, byte[] atr) {
        this.terminal = terminal;
        this.slotID = slotID;
        this.atr = atr == null ? new byte[0] : atr.clone();
    }

    public CardID(Slot slot, byte[] atr) {
        this(slot.getCardTerminal(), slot.getSlotID(), atr);
    }

    public byte[] getATR() {
        return atr.clone();
    }

    public Slot getSlot() {
        return terminal == null ? null : terminal.getSlot(slotID);
    }

    /**
     * The historical bytes of the ATR (ISO 7816-3): T0's low nibble gives their number K,
     * they follow the interface bytes TA/TB/TC/TD. Null when K is 0 or the ATR is too short.
     */
    public byte[] getHistoricals() {
        if (atr.length < 2) {
            return null;
        }
        int k = atr[1] & 0x0F;
        int y = (atr[1] >> 4) & 0x0F;
        int i = 2;
        while (true) {
            if ((y & 1) != 0) i++;
            if ((y & 2) != 0) i++;
            if ((y & 4) != 0) i++;
            if ((y & 8) == 0) break;
            if (i >= atr.length) return null;
            y = (atr[i] >> 4) & 0x0F;
            i++;
        }
        if (k == 0 || i + k > atr.length) {
            return null;
        }
        byte[] hist = new byte[k];
        System.arraycopy(atr, i, hist, 0, k);
        return hist;
    }

    public String toString() {
        return "CardID(" + (terminal == null ? "?" : terminal.getName()) + ", slot " + slotID
                + ", ATR " + HexString.hexify(atr) + ")";
    }
}
