// Stand-in for the OpenCard Framework interface opencard.core.terminal.CardTerminalFactory, written from the project's callers.
package opencard.core.terminal;

/** Creates card terminals; named in the OpenCard.terminals property and created with its no-arg constructor. */
public interface CardTerminalFactory {

    /** terminalInfo is {name, type, address}; the factory adds its terminals to the registry. */
    void createCardTerminals(CardTerminalRegistry ctr, String[] terminalInfo)
            throws CardTerminalException, TerminalInitException;

    void open() throws CardTerminalException;

    void close() throws CardTerminalException;
}
