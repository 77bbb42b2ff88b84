// Stand-in for the OpenCard Framework interface opencard.opt.terminal.PowerManagementInterface, written from the project's callers.
package opencard.opt.terminal;

import opencard.core.terminal.CardTerminalException;

/** A terminal that can power the card in a slot up and down. */
public interface PowerManagementInterface {

    void powerUpCard(int slotID, int timeout) throws CardTerminalException;

    void powerDownCard(int slotID, int timeout) throws CardTerminalException;
}
