// Stand-in for the OpenCard Framework class opencard.core.terminal.CardTerminalIOControl, written from the project's callers.
package opencard.core.terminal;

/** Parameters of a keyboard input on a terminal's pad. */
public class CardTerminalIOControl {

    private final int maxInputChars;
    private final int timeout;
    private final String inputSet;
    private final String terminatorSet;

    /**
     * @param maxInputChars most characters read
     * @param timeout       time-out in seconds
     * @param inputSet      accepted keys, null for all
     * @param terminatorSet keys that end the input
     */
    public CardTerminalIOControl(int maxInputChars, int timeout, String inputSet, String terminatorSet) {
        this.maxInputChars = maxInputChars;
        this.timeout = timeout;
        this.inputSet = inputSet;
        this.terminatorSet = terminatorSet;
    }

    public int maxInputChars() {
        return maxInputChars;
    }

    public int timeout() {
        return timeout;
    }

    public String inputSet() {
        return inputSet;
    }

    public String terminatorSet() {
        return terminatorSet;
    }
}
