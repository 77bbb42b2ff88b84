// Stand-in for the OpenCard Framework class opencard.core.event.EventGenerator, written from the project's callers.
package opencard.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands card insertion and removal events to every registered CTListener. */
public class EventGenerator {

    private static final EventGenerator generator = new EventGenerator();

    private final List<CTListener> listeners = new CopyOnWriteArrayList<CTListener>();

    private EventGenerator() {
    }

    public static EventGenerator getGenerator() {
        return generator;
    }

    public void addCTListener(CTListener listener) {
        listeners.add(listener);
    }

    public void removeCTListener(CTListener listener) {
        listeners.remove(listener);
    }

    /** Forgets every listener (SmartCard.shutdown). */
    public void removeAllCTListeners() {
        listeners.clear();
    }

    /** Called by CardTerminal.cardInserted. */
    public void fireCardInserted(CardTerminalEvent event) {
        for (CTListener l : listeners) {
            try {
                l.cardInserted(event);
            } catch (RuntimeException e) {
                // one failing listener does not keep the event from the others
            }
        }
    }

    /** Called by CardTerminal.cardRemoved. */
    public void fireCardRemoved(CardTerminalEvent event) {
        for (CTListener l : listeners) {
            try {
                l.cardRemoved(event);
            } catch (RuntimeException e) {
                // one failing listener does not keep the event from the others
            }
        }
    }
}
