// Stand-in for the OpenCard Framework class opencard.core.service.CardServiceInvalidParameterException, written from the project's callers.
package opencard.core.service;

/** Unchecked: a card service was given an invalid parameter. */
public class CardServiceInvalidParameterException extends RuntimeException {

    public CardServiceInvalidParameterException(String message) {
        super(message);
    }
}
