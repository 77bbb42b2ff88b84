// Stand-in for the OpenCard Framework class opencard.core.OpenCardException, written from the project's callers.
package opencard.core;

import java.io.IOException;

/** Base of the OpenCard checked exceptions; an IOException. */
public class OpenCardException extends IOException {

    public OpenCardException() {
        super();
    }

    public OpenCardException(String message) {
        super(message);
    }
}
