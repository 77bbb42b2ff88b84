// Stand-in for the OpenCard Framework interface opencard.core.event.CTListener, written from the project's callers.
package opencard.core.event;

import java.util.EventListener;

/** Told by the EventGenerator when a card is inserted into or removed from a terminal's slot. */
public interface CTListener extends EventListener {

    void cardInserted(CardTerminalEvent event);

    void cardRemoved(CardTerminalEvent event);
}
