// Stand-in for the OpenCard Framework interface opencard.opt.terminal.UserInteraction, written from the project's callers.
package opencard.opt.terminal;

import opencard.core.terminal.CardTerminalIOControl;

/** A terminal with a display and a keypad. */
public interface UserInteraction {

    void display(String message);

    void clearDisplay();

    String keyboardInput(CardTerminalIOControl ioControl);

    String promptUser(String prompt, CardTerminalIOControl ioControl);
}
