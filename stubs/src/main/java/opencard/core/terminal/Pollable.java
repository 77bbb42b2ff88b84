// Stand-in for the OpenCard Framework interface opencard.core.terminal.Pollable, written from the project's callers.
package opencard.core.terminal;

/** A terminal polled periodically by the registry's polling thread. */
public interface Pollable {

    void poll() throws CardTerminalException;
}
