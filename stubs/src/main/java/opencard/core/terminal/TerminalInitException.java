// Stand-in for the OpenCard Framework class opencard.core.terminal.TerminalInitException, written from the project's callers.
package opencard.core.terminal;

/** Thrown when a card terminal cannot be created or initialised. */
public class TerminalInitException extends CardTerminalException {

    public TerminalInitException(String message) {
        super(message);
    }
}
