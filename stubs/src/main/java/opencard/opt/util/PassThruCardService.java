// Stand-in for the OpenCard Framework class opencard.opt.util.PassThruCardService, written from the project's callers.
package opencard.opt.util;

import opencard.core.service.CardService;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/** Sends command APDUs to the card as they are. */
public class PassThruCardService extends CardService {

    public PassThruCardService() {
    }

    /** Sends the command on the held channel, or on one allocated for this call. */
    public ResponseAPDU sendCommandAPDU(CommandAPDU capdu) throws CardTerminalException {
        boolean allocated = getCardChannel() == null;
        if (allocated) {
            allocateCardChannel();
        }
        try {
            return getCardChannel().sendCommandAPDU(capdu);
        } finally {
            if (allocated) {
                releaseCardChannel();
            }
        }
    }
}
