// Stand-in for the OpenCard Framework class opencard.core.terminal.CardTerminalException, written from the project's callers.
package opencard.core.terminal;

import opencard.core.OpenCardException;

/** Thrown when a card terminal fails. */
public class CardTerminalException extends OpenCardException {

    public CardTerminalException(String message) {
        super(message);
    }
}
