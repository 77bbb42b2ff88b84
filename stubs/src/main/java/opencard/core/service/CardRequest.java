// Stand-in for the OpenCard Framework class opencard.core.service.CardRequest, written from the project's callers.
package opencard.core.service;

/** What SmartCard.waitForCard waits for: any card, for at most the given number of seconds. */
public class CardRequest {

    private final int timeout;

    /** @param timeout seconds to wait for a card; 0 or less: do not wait */
    public CardRequest(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
