// Stand-in for the OpenCard Framework class opencard.core.terminal.CommandAPDU, written from the project's callers.
package opencard.core.terminal;

/** A command sent to a card. */
public class CommandAPDU extends APDU {

    /** Empty command with room for capacity bytes. */
    public CommandAPDU(int capacity) {
        super(capacity);
    }

    public CommandAPDU(byte[] apdu) {
        super(apdu, apdu.length);
    }

    /** The first length bytes of buffer. */
    public CommandAPDU(byte[] buffer, int length) {
        super(buffer, length);
    }
}
