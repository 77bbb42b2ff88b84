// Stand-in for the OpenCard Framework interface opencard.core.terminal.VerifiedAPDUInterface, written from the project's callers.
package opencard.core.terminal;

/** A terminal that reads a PIN from its own pad and sends it within a command. */
public interface VerifiedAPDUInterface {

    ResponseAPDU sendVerifiedCommandAPDU(SlotChannel chann, CommandAPDU capdu, CHVControl vc, int ms)
            throws CardTerminalException;
}
