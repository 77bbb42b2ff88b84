// Stand-in for the OpenCard Framework class opencard.core.terminal.CardTerminalRegistry, written from the project's callers.
package opencard.core.terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered card terminals and pollables. One daemon thread polls every pollable at once
 * and then about every 500 ms; it starts with the first pollable and stops with shutdown().
 */
public class CardTerminalRegistry {

    private static final long POLL_INTERVAL_MS = 500;
    private static final CardTerminalRegistry registry = new CardTerminalRegistry();

    private final List<CardTerminal> terminals = new CopyOnWriteArrayList<CardTerminal>();
    private final List<Pollable> pollables = new CopyOnWriteArrayList<Pollable>();
    private final Object pollLock = new Object();
    private Thread poller;

    private CardTerminalRegistry() {
    }

    public static CardTerminalRegistry getRegistry() {
        return registry;
    }

    /** Registers the terminal and opens it; a terminal that fails to open is not kept. */
    public void add(CardTerminal terminal) throws CardTerminalException {
        terminals.add(terminal);
        try {
            terminal.open();
        } catch (CardTerminalException | RuntimeException e) {
            terminals.remove(terminal);
            throw e;
        }
    }

    /** The registered terminals, in order (a copy). */
    public List<CardTerminal> getCardTerminals() {
        return new ArrayList<CardTerminal>(terminals);
    }

    public void addPollable(Pollable p) {
        pollables.add(p);
        synchronized (pollLock) {
            if (poller == null) {
                poller = new Thread(new Runnable() {
                    public void run() {
                        pollLoop();
                    }
                }, "OCF stand-in poller");
                poller.setDaemon(true);
                poller.start();
            }
        }
    }

    public void removePollable(Pollable p) {
        pollables.remove(p);
    }

    private void pollLoop() {
        Thread self = Thread.currentThread();
        while (true) {
            for (Pollable p : pollables) {
                synchronized (pollLock) {
                    if (poller != self) return;
                }
                try {
                    p.poll();
                } catch (Exception e) {
                    // a failing poll must not stop the polling of the others
                }
            }
            synchronized (pollLock) {
                if (poller != self) return;
                try {
                    pollLock.wait(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (poller != self) return;
            }
        }
    }

    /**
     * Stops the polling thread, closes every terminal (errors ignored) and empties the registry
     * and the pollables.
     */
    public void shutdown() {
        Thread old;
        synchronized (pollLock) {
            old = poller;
            poller = null;
            pollLock.notifyAll();
        }
        if (old != null && old != Thread.currentThread()) {
            try {
                old.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (CardTerminal t : terminals) {
            try {
                t.close();
            } catch (Exception e) {
                // closing goes on with the other terminals
            }
        }
        terminals.clear();
        pollables.clear();
    }
}
