// Stand-in for the OpenCard Framework interface opencard.opt.terminal.TerminalCommand, written from the project's callers.
package opencard.opt.terminal;

import opencard.core.terminal.CardTerminalException;

/** A terminal that takes commands addressed to the reader itself. */
public interface TerminalCommand {

    /** Sends cmd to the reader and returns its reply. */
    byte[] sendTerminalCommand(byte[] cmd) throws CardTerminalException;
}
