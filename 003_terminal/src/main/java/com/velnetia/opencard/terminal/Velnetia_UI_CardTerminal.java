/*
 * Extends the plain Velnetia terminal with OCF user interaction and verified APDUs, delegating
 * display and keypad work to the inherited chipCoreLayer. promptUser clears the display, shows the
 * prompt and reads input. sendVerifiedCommandAPDU obtains a code that way, pads it to eight bytes
 * and places it after the five-byte command header. It then sends the result through
 * internalSendAPDU. The interaction methods catch all exceptions, so display failures stay silent
 * and a failed read returns null.
 */
package com.velnetia.opencard.terminal;

import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalIOControl;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;
import opencard.core.terminal.VerifiedAPDUInterface;
import opencard.core.util.Tracer;
import opencard.opt.terminal.UserInteraction;

public class Velnetia_UI_CardTerminal extends VelnetiaCardTerminal
    implements VelnetiaConstant, VerifiedAPDUInterface, UserInteraction
{

    /**
     * The factory builds this variant for READER_TABLE rows whose support column is 1.
     */
    protected Velnetia_UI_CardTerminal(String name, String type, String serialDevice, byte Slot, byte Sam, String chipName, byte readerSupport, FunctionLayer function, ResourceHandler msgHandler)
        throws CardTerminalException
    {
        super(name, type, serialDevice, Slot, Sam, chipName, readerSupport, function, msgHandler);
        // The tracer is static, so each new terminal replaces it for all instances.
        tracer = new Tracer(Velnetia_UI_CardTerminal.class);
    }

    /**
     * Display failures are caught and dropped, so callers get no signal that the screen was not
     * cleared.
     */
    public void clearDisplay()
    {
        try
        {
            super.chipCoreLayer.clearDisplay();
        }
        catch(Exception e) { }
    }

    public void display(String message)
    {
        try
        {
            super.chipCoreLayer.display(message);
        }
        catch(Exception e) { }
    }

    /**
     * Returns whatever the keypad returns, or null if the chipCoreLayer call throws.
     */
    public String keyboardInput(CardTerminalIOControl ioControl)
    {
        String buf = null;
        try
        {
            buf = super.chipCoreLayer.keyboardInput(ioControl);
            return buf;
        }
        catch(Exception e)
        {
            return buf;
        }
    }

    /**
     * Each step catches its own errors, so the result is the keyboardInput value, or null on a
     * failed read.
     */
    public String promptUser(String prompt, CardTerminalIOControl ioControl)
    {
        String StringRes = null;
        try
        {
            clearDisplay();
            display(prompt);
            StringRes = keyboardInput(ioControl);
            return StringRes;
        }
        catch(Exception e)
        {
            return StringRes;
        }
    }

    /**
     * Reads the secret code from the reader keypad, not from the caller. The code is merged into
     * the command header and sent with timeout ms. The capdu header fills bytes 0–4 of a 13-byte
     * buffer, and any capdu bytes beyond 4 are overwritten by the code. A capdu longer than 13
     * bytes makes the copy throw, which surfaces as a CardTerminalException.
     */
    public ResponseAPDU sendVerifiedCommandAPDU(SlotChannel chann, CommandAPDU capdu, CHVControl vc, int ms)
        throws CardTerminalException
    {
        ResponseAPDU r = null;
        String ret = null;
        byte padding[] = null;
        byte password[] = null;
        byte buff[] = null;
        try
        {
            String prompt = vc.prompt();
            if(prompt != null)
            {
                ret = promptUser(prompt, vc.ioControl());
                clearDisplay();
            } else
            {
                ret = keyboardInput(vc.ioControl());
            }
            // "Timeout" and " " are sentinel strings from the keypad layer. A null result from a
            // failed read ends in the catch below as a CardTerminalException.
            if(ret.equals("Timeout"))
                throw new CardTerminalException(super.msg.getString("keyboardtimeout_key"));
            if(ret.equals(" "))
                throw new CardTerminalException(super.msg.getString("keyboarderror_key"));
            // The entered code fills 8 bytes, padded with 0xFF when shorter
            password = new byte[8];
            // Example: input "1234" gives the bytes '1','2','3','4' then four 0xFF. Input
            // "123456789" keeps only its first eight bytes.
            if(ret.length() >= 8)
            {
                System.arraycopy(ret.getBytes(), 0, password, 0, 8);
            } else
            {
                System.arraycopy(ret.getBytes(), 0, password, 0, ret.length());
                padding = new byte[8 - ret.length()];
                for(int i = 0; i < padding.length; i++)
                    padding[i] = (byte)0xFF;

                System.arraycopy(padding, 0, password, ret.length(), padding.length);
            }
            // 13 bytes = 5 header bytes from capdu + 8 code bytes.
            buff = new byte[13];
            System.arraycopy(capdu.getBuffer(), 0, buff, 0, capdu.getLength());
            System.arraycopy(password, 0, buff, 5, password.length);
            CommandAPDU VerifyCHV = new CommandAPDU(buff);
            // Sent on the slot of the given channel.
            r = internalSendAPDU(chann.getSlotNumber(), VerifyCHV, ms);
        }
        catch(Exception e)
        {
            // Every failure, including the keyboard errors thrown above, is rewrapped, and only
            // its message is kept.
            throw new CardTerminalException(e.getMessage());
        }
        return r;
    }

    /**
     * Same as the four-argument form with -1 passed as the timeout.
     */
    public ResponseAPDU sendVerifiedCommandAPDU(SlotChannel chann, CommandAPDU capdu, CHVControl vc)
        throws CardTerminalException
    {
        ResponseAPDU r = null;
        try
        {
            r = sendVerifiedCommandAPDU(chann, capdu, vc, -1);
        }
        catch(Exception e)
        {
            throw new CardTerminalException(e.getMessage());
        }
        return r;
    }

    /**
     * Static, so each constructor call replaces it for all UI terminals.
     */
    private static Tracer tracer = null;

}
