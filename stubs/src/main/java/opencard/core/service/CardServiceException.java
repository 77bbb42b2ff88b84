// Stand-in for the OpenCard Framework class opencard.core.service.CardServiceException, written from the project's callers.
package opencard.core.service;

import opencard.core.OpenCardException;

/** Thrown when a card service cannot be created or fails. */
public class CardServiceException extends OpenCardException {

    public CardServiceException() {
        super();
    }

    public CardServiceException(String message) {
        super(message);
    }
}
