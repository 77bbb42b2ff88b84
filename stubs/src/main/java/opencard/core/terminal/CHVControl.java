// Stand-in for the OpenCard Framework class opencard.core.terminal.CHVControl, written from the project's callers.
package opencard.core.terminal;

/** How a card holder verification is asked for: prompt text and input control. */
public class CHVControl {

    private final String prompt;
    private final CardTerminalIOControl ioControl;

    public CHVControl(String prompt, CardTerminalIOControl ioControl) {
        this.prompt = prompt;
        this.ioControl = ioControl;
    }

    /** The text shown to the card holder, or null. */
    public String prompt() {
        return prompt;
    }

    public CardTerminalIOControl ioControl() {
        return ioControl;
    }
}
